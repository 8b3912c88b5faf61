/*
 * The outer class has no members of its own and only wraps the LocationInfo value type.
 */
package com.calnotro.tessar.utils;

/**
 * 位置信息，由应用通过 Tessar.setLocationInfo 传入
 */
public class LocationUtil {

    /**
     * A plain mutable bean with no validation. Unset coordinates read as 0.0 and unset city or
     * country as null, so a real 0.0 coordinate cannot be told apart from a missing one.
     */
    public static class LocationInfo {
        private double longitude;
        private double latitude;
        private String city;
        private String country;

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}

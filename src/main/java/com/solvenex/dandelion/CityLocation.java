/*
 * Holds one city's name, code and coordinates in public fields; toString renders them in the
 * brace-wrapped key:value form that the web page's getLocation bridge call returns.
 */
package com.solvenex.dandelion;

public class CityLocation {
    /** 城市名称 */
    public String cityName;
    /** 城市代码 */
    public String cityCode;
    /** 纬度 */
    public double latitude;
    /** 经度 */
    public double longitude;

    @Override
    public String toString() {
        return "{" +
                "cityName:'" + cityName + '\'' +
                ", cityCode:'" + cityCode + '\'' +
                ", latitude:" + latitude +
                ", longitude:" + longitude +
                '}';
    }
}

/*
 * Holds a district's name, its own code and the code of the city it belongs to, so it links back
 * to a City by code rather than by reference; toString yields the name.
 */
package com.prirorel.tech2real.model.area;

/**
 * 地区
 *
 */
public final class District {

    private String name;//地区名称
    private String code;//地区代码
    private String cityCode;//城市代码


    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public District(String code, String cityCode, String name) {
        this.code = code;
        this.cityCode = cityCode;
        this.name = name;
    }

    /**
     * The name-only form leaves code and cityCode null.
     */
    public District(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Holds a province name and the ordered list of cities added to it; it has no code field and
 * prints as its name.
 */
package com.prirorel.tech2real.model.area;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份
 *
 */
public final class Province {

    private String name;
    private List<City> cities;

    public List<City> getCities() {
        return cities;
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
    }

    /**
     * Starts with an empty list so addCity can be called right away.
     */
    public Province(String name) {
        this.setName(name);
        cities = new ArrayList<City>();
    }

    public void addCity(City city) {
        cities.add(city);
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

/*
 * Models a province and the cities under it. A Province creates its own city list when it is
 * built, and City is an inner class, so each city is tied to one Province instance.
 */
package com.netease.cloudmusic.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A province with its cities, as listed in the provincecity asset. Type 1 marks the cities that
 * are provinces of their own, type 2 the special regions.
 */
public class Province implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String alias;
    private int type;
    /**
     * Starts as an empty ArrayList, so callers can add to getCities without a null check.
     * setCities replaces the list with the one given, which may be null.
     */
    private List<City> cities = new ArrayList<City>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<City> getCities() {
        return cities;
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
    }

    /**
     * A non-static inner class, so each City keeps a hidden reference to its Province and must be
     * created as province.new City(id, name). Serializing a City also serializes that Province.
     */
    public class City implements Serializable {
        private static final long serialVersionUID = 1L;

        private int cityId;
        private String cityName;

        public City(int cityId, String cityName) {
            this.cityId = cityId;
            this.cityName = cityName;
        }

        public int getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }
    }
}

package com.prirorel.tech2real.model.area;

import java.util.List;

/**
 * 地区接口
 */
public interface Area {

    /**
     * 获取省份列表
     */
    List<Province> getProvinces();

    /**
     * 根据省份名称获取城市列表
     */
    List<City> getCities(String provinceName);

    /**
     * 根据省份和城市名称获取地区列表
     */
    List<District> getDistricts(String provinceName, String cityName);
}

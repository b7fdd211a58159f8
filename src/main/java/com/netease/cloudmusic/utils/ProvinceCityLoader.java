/*
 * Builds an in-memory province and city table from the provincecity.xml asset once per process and
 * answers id and name lookups against it. The list starts with two synthetic groups, id -1 and id
 * -2, whose cities are the XML beans of type 1 and type 2. Every other bean that has a cities
 * property becomes a normal province after them. Lookups check the two groups' cities first, then
 * provinces by id, name or alias. A parse or I/O failure is printed and leaves whatever was added
 * up to that point.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.meta.Province;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProvinceCityLoader {
    private static ProvinceCityLoader instance = null;
    /**
     * Order matters to getProvinceNames and to the first-match lookups: the two synthetic groups
     * come first, then provinces in XML order.
     */
    private List<Province> provinces = new ArrayList<Province>();
    private Province directCity;
    private Province specialRegion;

    /**
     * Synchronized so that concurrent first calls build only one loader; the context is used only
     * on the first call, to open the asset.
     */
    public static synchronized ProvinceCityLoader getInstance(Context context){
        if(null==instance){
            instance = new ProvinceCityLoader(context);
        }
        return instance;
    }

    private ProvinceCityLoader(Context context) {
        try {
            // The negative ids -1 and -2 keep the synthetic groups apart from XML ids, so, for
            // example, getCityNames(-1) lists the direct cities.
            directCity = new Province();
            directCity.setName(NeteaseMusicApplication.getInstance().getString(R.string.directlyCity));
            directCity.setType(1);
            directCity.setId(-1);
            specialRegion = new Province();
            specialRegion.setName(NeteaseMusicApplication.getInstance().getString(R.string.specialRegion));
            specialRegion.setType(2);
            specialRegion.setId(-2);

            provinces.add(directCity);
            provinces.add(specialRegion);

            DocumentBuilder db = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder(); // 创建解析器
            InputStream in = context.getAssets().open("provincecity.xml");
            Document document;
            try {
                document = db.parse(in); // 得到Document对象
            } finally {
                in.close();
            }
            Element root = document.getDocumentElement();
            NodeList beanNodes = root.getElementsByTagName("bean");
            // Each bean's properties are read in document order and act on the current province
            // variable. For a type 1 or 2 bean to produce a city with the right id and name, id
            // and name must come before type.
            for (int i = 0; i < beanNodes.getLength(); i++) {
                Province province = new Province();
                Element beanNode = (Element) beanNodes.item(i);
                NodeList propertyNodes = beanNode.getElementsByTagName("property");
                for (int j = 0; j < propertyNodes.getLength(); j++) {
                    Element propertyNode = (Element) propertyNodes.item(j);
                    String propertyName = propertyNode.getAttribute("name");
                    if ("id".equals(propertyName)) {
                        province.setId(Integer.valueOf(propertyNode.getAttribute("value")));
                    }
                    if ("name".equals(propertyName)) {
                        province.setName(propertyNode.getAttribute("value"));
                    }
                    if ("type".equals(propertyName)) {
                        int type = Integer.valueOf(propertyNode.getAttribute("value"));
                        // A type 1 or 2 bean becomes a city of a synthetic group (city id is the
                        // bean id, city name the bean name), and province then points at that
                        // group. Later properties of the bean, such as alias, therefore apply to
                        // the group, and its cities property is skipped. Example: bean id 5, name
                        // N, type 1 adds City(5, N) to directCity.
                        if (type == 1) {
                            //处理直辖市
                            //直辖市的province信息只有cities有用
                            //而xml直辖市的城市位于type=1的provience下

                            //直辖市省份下的城市
                            Province.City city = directCity.new City(province.getId(), province.getName());
                            directCity.getCities().add(city);   //直辖市内部虚拟的城市
                            province = directCity;
                        } else if (type == 2) {
                            //处理特殊地区
                            //这些特殊地区虚拟一个直辖市省份，与普通省份平级，便于统一处理
                            Province.City city = specialRegion.new City(province.getId(), province.getName());
                            specialRegion.getCities().add(city);

                            province = specialRegion;
                        } else {
                            province.setType(type);
                        }
                    }
                    if ("alias".equals(propertyName)) {
                        province.setAlias(propertyNode.getAttribute("value"));
                    }
                    //直辖市和特殊地区的省份信息只有城市有用
                    if (province.getType() != 2 && province.getType() != 1 && "cities".equals(propertyName)) {
                        List<Province.City> cities = new ArrayList<Province.City>();
                        // Only the first map inside the property is read; each entry's key is the
                        // city id and its value the city name.
                        Element mapNodes = (Element) propertyNode.getElementsByTagName("map").item(0);
                        NodeList entryNodes = mapNodes.getElementsByTagName("entry");
                        for (int k = 0; k < entryNodes.getLength(); k++) {
                            Element entryNode = (Element) entryNodes.item(k);
                            int cityId = Integer.valueOf(entryNode.getAttribute("key"));
                            String name = entryNode.getAttribute("value");
                            cities.add(province.new City(cityId, name));
                        }
                        province.setCities(cities);
                        provinces.add(province);
                    }
                }
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search over only the type 1 cities; returns null when no id matches.
     */
    public Province.City findDirectCityById(int id) {
        for (Province.City dcity : directCity.getCities()) {
            if (dcity.getCityId() == id) {
                return dcity;
            }
        }
        return null;
    }

    public Province.City findSpecialCityById(int id) {
        for (Province.City scity : specialRegion.getCities()) {
            if (scity.getCityId() == id) {
                return scity;
            }
        }
        return null;
    }

    /**
     * A direct city wins over a special one with the same id; returns null if neither group holds
     * the id.
     */
    public Province.City findCityById(int id) {
        for (Province.City dcity : directCity.getCities()) {
            if (dcity.getCityId() == id) {
                return dcity;
            }
        }
        for (Province.City scity : specialRegion.getCities()) {
            if (scity.getCityId() == id) {
                return scity;
            }
        }
        return null;
    }

    /**
     * Only the two synthetic groups are searched, never the cities of normal provinces, and the
     * first equal name is returned.
     */
    public Province.City findCityByName(String name) {
        for (Province.City dcity : directCity.getCities()) {
            if (dcity.getCityName().equals(name))
                return dcity;
        }
        for (Province.City scity : specialRegion.getCities()) {
            if (scity.getCityName().equals(name))
                return scity;
        }
        return null;
    }

    /**
     * 省份或者城市名称，由于直辖市存在等同的省份和城市,所以直接查找第一个城市
     *
     * @param name 名称
     * @return 找到返回ID,未找到返回MIN_VALUE
     */
    public int getIdByName(String name) {
        // A direct or special city name is tried before province names and aliases. A type 1 bean
        // named X resolves to its bean id through its city, while a province matched by alias
        // returns the province id.
        Province.City city = findCityByName(name);
        if (city == null) {
            for (Province province : provinces) {
                if (name.equals(province.getName()) || name.equals(province.getAlias())) {
                    return province.getId();
                }
            }
            return Integer.MIN_VALUE;
        } else {
            return city.getCityId();
        }
    }

    /**
     * 省份和直辖市、特殊地区名称
     *
     * @param id 省份ID
     * @return 名称
     */
    public String getNameById(int id) {
        // Direct and special city ids resolve first, then province ids, including -1 and -2, which
        // return the group names taken from the string resources.
        Province.City city = findCityById(id);
        if (city == null) {
            for (Province p : provinces) {
                if (p.getId() == id) {
                    return p.getName();
                }
            }
            return "";
        } else {
            return city.getCityName();
        }
    }

    public int getCityIdInProvince(String provinceName, String cityName) {
        // When provinceName is itself a direct or special city, its id is returned and cityName is
        // ignored. Otherwise the first province matching by name or alias that contains cityName
        // gives the city id, and MIN_VALUE means no match.
        Province.City city = findCityByName(provinceName);
        if (city == null) {
            for (Province province : provinces) {
                if (provinceName.equals(province.getName()) || provinceName.equals(province.getAlias())) {
                    for (Province.City ct : province.getCities()) {
                        if (cityName.equals(ct.getCityName())) {
                            return ct.getCityId();
                        }
                    }
                }
            }
            return Integer.MIN_VALUE;
        } else {
            return city.getCityId();
        }
    }

    public String getCityNameInProvince(int provinceId, int cityId) {
        // When provinceId is a direct or special city id, the result is an empty string. Otherwise
        // the first province with that id is searched for cityId, and an empty string again means
        // not found.
        Province.City city = findCityById(provinceId);
        if (city == null) {
            for (Province province : provinces) {
                if (province.getId() == provinceId) {
                    for (Province.City ct : province.getCities()) {
                        if (ct.getCityId() == cityId) {
                            return ct.getCityName();
                        }
                    }
                }
            }
            return "";
        } else {
            return "";
        }
    }

    public String[] getProvinceNames() {
        // Names come out in list order, so the two synthetic group names are first.
        Iterator<Province> iterator = provinces.iterator();
        List<String> list = new ArrayList<String>();
        while (iterator.hasNext()) {
            list.add(iterator.next().getName());
        }
        return list.toArray(new String[0]);
    }

    public String[] getCityNames(int provinceId) {
        List<Province.City> cityList;
        // Only the first province with this id is used; an unknown id gives an empty array rather
        // than null.
        for (Province p : provinces) {
            if (p.getId() != provinceId) {
                continue;
            }
            cityList = p.getCities();
            List<String> list = new ArrayList<String>();
            for (Province.City city : cityList) {
                list.add(city.getCityName());
            }
            return list.toArray(new String[0]);
        }
        return new String[0];
    }

}

/*
 * Shows a three-level drill-down list of provinces, cities and districts that are loaded from an
 * XML resource. onCreate parses the resource with XmlArea and lists the provinces. A click swaps
 * the adapter for the children of the clicked item and raises currentLevel, and goBack rebuilds
 * the parent list and lowers the level. currentLevel must stay in step with the adapter's item
 * type, because clicks cast adapter items to Province or City according to the level.
 */
package com.prirorel.tech2real.ui.view.fragment;

import android.app.ListFragment;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirorel.tech2real.model.XmlArea;
import com.prirorel.tech2real.model.area.City;
import com.prirorel.tech2real.model.area.District;
import com.prirorel.tech2real.model.area.Province;

import java.util.ArrayList;
import java.util.List;

import prirorel.tech2real.R;

public class AreaListFragment extends ListFragment {
	public static final String SEPARATOR = " ";
	public static final int LEVEL_PROVINCE = 0;
	public static final int LEVEL_CITY = 1;
	public static final int LEVEL_DISTRICT = 2;
	/**
	 * Starts at the province list; its value decides both the cast made in onListItemClick and the
	 * list that goBack restores.
	 */
	private int currentLevel = LEVEL_PROVINCE;
	private ArrayList<Province> provinces;
	private Province currentProvince;
	private City currentCity;
	private District currentDistrict;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XmlResourceParser xml = null;
		try {
			// If reading the resource throws, the trace is printed and xml stays null, and that
			// null is passed on to XmlArea.
			xml = this.getResources().getXml(R.xml.area);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		XmlArea xa = new XmlArea(xml);
		// The cast throws ClassCastException unless getProvinces returns an ArrayList; the list is
		// kept so that goBack can restore the top level.
		provinces = (ArrayList<Province>) xa.getProvinces();
		ArrayAdapter<Province> adapter = new ArrayAdapter<Province>(getActivity(), R.layout.fragment_area_item, provinces);
		setListAdapter(adapter);
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public void goBack() {
		// At the top level there is nothing to go back to, so the level stays at 0 instead of
		// going negative.
		if (currentLevel == LEVEL_PROVINCE)
			return;

		ArrayAdapter<?> adapter;
		switch (currentLevel) {
		case LEVEL_CITY:
			adapter = new ArrayAdapter<Province>(getActivity(), R.layout.fragment_area_item, provinces);
			setListAdapter(adapter);
			break;
		// Going back from districts shows the cities of the province chosen earlier, so
		// currentProvince must still hold it.
		case LEVEL_DISTRICT:
			List<City> cities = currentProvince.getCities();
			adapter = new ArrayAdapter<City>(getActivity(), R.layout.fragment_area_item, cities);
			setListAdapter(adapter);
			break;
		}
		// Runs after the list is rebuilt: CITY becomes PROVINCE and DISTRICT becomes CITY.
		currentLevel--;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ArrayAdapter adapter;
		switch (currentLevel) {
		case LEVEL_PROVINCE:
			// At this level the current adapter holds Province objects, so the clicked row is one.
			currentProvince = (Province) getListAdapter().getItem(position);
			currentLevel = LEVEL_CITY;
			List<City> cities = currentProvince.getCities();
			adapter = new ArrayAdapter<City>(getActivity(), R.layout.fragment_area_item, cities);
			setListAdapter(adapter);
			break;
		// District rows are the last level: a click on one matches no case and leaves both the
		// list and the level unchanged.
		case LEVEL_CITY:
			currentCity = (City) getListAdapter().getItem(position);
			currentLevel = LEVEL_DISTRICT;
			List<District> districts = currentCity.getDistricts();
			adapter = new ArrayAdapter<District>(getActivity(), R.layout.fragment_area_item, districts);
			setListAdapter(adapter);
			break;
		}
	}
}

/*
 * Adapts the favorites to list rows that show each name. Every row of mData is one shared map
 * holding keys name0, url0, name1, url1 and so on, so a row's values are read with keys built from
 * its position.
 */
package com.seltelio.urplay.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltelio.urplay.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavoritesAdaptor extends BaseAdapter {
	public ArrayList<Map<String, Object>> mData;
	public Context mcontext;
	
	public class ViewHolder {
		public TextView favorite;
		}
	
	/**
	 * Adds the same map once per favorite, so the list has one row per favorite and every row
	 * holds all the keys.
	 */
	public ArrayList<Map<String,Object>> getData(ArrayList<FavoriteParcelable> favorites){
		ArrayList<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		Map<String,Object> map=new HashMap<String,Object>();
		for(int i=0;i<favorites.size();i++){
			map.put("name"+i, favorites.get(i).getName());
			map.put("url"+i,favorites.get(i).getUrl());
			list.add(map);	
		} 
		return list;
	}
	
	public FavoritesAdaptor(Context context,ArrayList<FavoriteParcelable> favorites) {
		this.mcontext=context;
		mData=getData(favorites);

	}
	
	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns the position, not the row data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a row only when no recycled view is given; otherwise it reuses the ViewHolder
	 * stored in the view's tag to skip the lookup.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(mcontext).inflate(R.layout.itemfavorites,null);
			holder.favorite=convertView.findViewById(R.id.itemname);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		holder.favorite.setText((String)mData.get(position).get("name" + position));
		return convertView;
	}


}

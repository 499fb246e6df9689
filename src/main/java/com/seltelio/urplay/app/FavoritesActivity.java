/*
 * Shows the saved favorites as a list, read from one string in the private Favorites preferences.
 * The string is a run of item blocks, each holding a url and a title, parsed by hand into
 * FavoriteParcelable objects and handed to FavoritesAdaptor. A tap opens the URL in MainActivity
 * through the url extra. A long press asks for confirmation, removes the row from the adapter data
 * and rewrites the whole string from the rows that remain.
 */
package com.seltelio.urplay.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seltelio.urplay.R;

import java.util.ArrayList;
import java.util.Map;

public class FavoritesActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);
		ArrayList<FavoriteParcelable> favorites = new ArrayList<FavoriteParcelable>();	
		final ListView listView = findViewById(R.id.mylist);
		SharedPreferences preferences = getSharedPreferences("Favorites", MODE_PRIVATE);
		String listString = preferences.getString("list", null);
		// On first use an empty list is stored, so the loop below finds no items.
		if (listString == null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			listString = "";
			editor.putString("list", listString);
			editor.commit();
		}
		String itemBeginTag = "<item>";
		String itemEndTag = "</item>";
		String urlBeginTag = "<url>";
		String urlEndTag = "</url>";
		String titleBeginTag = "<title>";
		String titleEndTag = "</title>";
		
		// Each pass reads the first item block, then drops everything up to its end tag, so items
		// come out in stored order. Example: the block with url a and title b gives a favorite
		// named b for a.
		while (listString.contains(itemBeginTag))
		{
			String itemString = listString.substring(listString.indexOf(itemBeginTag)+itemBeginTag.length(),listString.indexOf(itemEndTag));
			
			String url = itemString.substring(itemString.indexOf(urlBeginTag)+urlBeginTag.length(), itemString.indexOf(urlEndTag));
			String title = itemString.substring(itemString.indexOf(titleBeginTag)+titleBeginTag.length(), itemString.indexOf(titleEndTag));
			
			FavoriteParcelable favorite = new FavoriteParcelable();
			favorite.setName(title);
			favorite.setUrl(url);
			favorites.add(favorite);
			listString = listString.substring(listString.indexOf(itemEndTag)+itemEndTag.length());
		}
		
		final FavoritesAdaptor adapter=new FavoritesAdaptor(getApplicationContext(),favorites);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){  
			 @Override  
			 public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,  
			 long id) {
			
			 new AlertDialog.Builder(FavoritesActivity.this)  
			 .setTitle("Ta bort favorit")  
			 .setMessage("\u00c3\u00a4r du s\u00c3\u00a4ker p\u00c3\u00a5 att du vill ta bort denna favorit?")  
			 .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
			 @Override  
			 public void onClick(DialogInterface dialog, int which) {  
			  
			 // All rows share one map keyed by index, so shift the later entries down first
			 Map<String, Object> map = adapter.mData.get(position);
			 // Example: with three rows and position 0, name0 takes name1 and name1 takes name2;
			 // name2 remains but is no longer read once the list shrinks to two rows.
			 for (int k = position; k < adapter.mData.size() - 1; k++) {
				 map.put("name" + k, map.get("name" + (k + 1)));
				 map.put("url" + k, map.get("url" + (k + 1)));
			 }
			 adapter.mData.remove(position);  
			 saveFavorites(adapter.mData);
			 adapter.notifyDataSetChanged();
			    
			 }

			 // Reads keys by index i, so it relies on the shift above having moved each value to
			 // its new position; it writes the same tag format that onCreate parses.
			 private void saveFavorites(ArrayList<Map<String, Object>> mData) {
				 String liststring = "";
					for (int i=0;i<mData.size();i++)
					{
						liststring+="<item>"+"<url>"+mData.get(i).get("url" + i) +"</url>"+
				    			"<title>"+mData.get(i).get("name" + i)+"</title>"+"</item>";
					}

					SharedPreferences preferences = getSharedPreferences("Favorites", MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("list", liststring);
					editor.commit();				
			}
			}).setNegativeButton("cancel",null).show();   
			  
			 return true;  
			 }  
			});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The key is built from the position because every row holds all index-keyed
				// entries.
				String url = adapter.mData.get(position).get("url" + position).toString();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.putExtra("url", url);
				i.setClass(FavoritesActivity.this, MainActivity.class);
				startActivity(i);
				
			}
			
			
		});
		
	
	}


}

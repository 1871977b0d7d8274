/*
 * A search field that sends a submitted query to a web search in a browser instead of the
 * SearchView's own suggestion handling. initialize() finds the inner text field, clears its
 * adapter and item-click listener, and installs a query listener. On submit, openSearch() builds a
 * VIEW intent and starts it from the view's context. Suggestions can only be given through
 * setAdapter(), because the cursor-based suggestions setter does nothing.
 */
package com.talterio.ui.customviews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talterio.R;

/*
 * Custom search view that opens web search results for the submitted query
 */

public class CustomSearchView extends SearchView
{
    private SearchAutoComplete searchText;
    
    public CustomSearchView(Context context)
    {
        super(context);
        initialize();
    }

    public CustomSearchView(Context context, AttributeSet attr)
    {
        super(context, attr);
        initialize();
    }
    
    private void initialize()
    {
        // The inner text field is looked up by the support library's id; setAdapter(), setText()
        // and the item-click setter all need it to have been found.
        this.searchText = (SearchAutoComplete)findViewById(R.id.search_src_text);
        setAdapter(null);
        setOnItemClickListener(null);
        
        this.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String s)
            {
                openSearch(s);
                // Returning true marks the submit as handled, so SearchView's default submit
                // action does not run.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s)
            {
                // Returning false leaves text changes to SearchView's default handling.
                return false;
            }
        });
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter){}

    /*
     * Sets the item click listener of the search text field
     */
    private void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        this.searchText.setOnItemClickListener(listener);
    }

    /**
     * The adapter is also cast to an item-click listener, so a non-null adapter must implement
     * AdapterView.OnItemClickListener or the cast throws. Passing null clears both.
     */
    public void setAdapter(ArrayAdapter<?> adapter)
    {
        this.searchText.setAdapter(adapter);
        this.searchText.setOnItemClickListener((AdapterView.OnItemClickListener)adapter);
    }

    public void setText(String s)
    {
        this.searchText.setText(s);
    }

    private void openSearch(String query)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Uri.encode() escapes the query so spaces and symbols cannot break the query parameter.
        i.setData(Uri.parse("https://www.searchmobileonline.com/?pubid=YOUR_PUBLISHER_ID&q="+Uri.encode(query)));
        getContext().startActivity(i);
    }
}

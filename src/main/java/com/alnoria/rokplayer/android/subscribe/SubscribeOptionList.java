/*
 * Represents one node in a tree of subscription options: a title, its own path, its parent's path,
 * and children (options or nested lists) stored by key in a Hashtable. A separate key list records
 * the order in which children were added. SubscribeConfig indexes these lists by path, and ROOT
 * marks the top list.
 */
package com.alnoria.rokplayer.android.subscribe;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/*
 * A class to represent a list of subscription
 * options (or sublists)
 */
public class SubscribeOptionList {

    public static final String ROOT = "ROOT";

    // The name of the list as displayed to the user.
    private String title;

    //The path of the list
    private String path;

    //The parent path for the list
    private String parentPath;
    
    //Hashtable of subscribeOption objects (or sublists)
    private Hashtable<String,Object> subscribeOptionListHash;
    
    //List of keys (used for ordering) of elements in the child SubscribeOption/SubscribeOptionList
    private List<String> subscribeOptionList;

    /*
     *Constructor
     */
    public SubscribeOptionList(String aTitle, String aPath, String aParentPath) {
        title=aTitle;
        path=aPath;
        parentPath=aParentPath;
        subscribeOptionListHash=new Hashtable<String,Object>();
        subscribeOptionList=new ArrayList<String>();
        
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getParentPath() {
        return parentPath;
    }

    /**
     * The first value stored under a key wins; later adds with the same key change neither the
     * table nor the order list. Hashtable rejects null keys and values, so both must be non-null.
     */
    public void addElement(String aKey, Object aElementToAdd){
        if(subscribeOptionListHash.get(aKey) == null){
        	subscribeOptionListHash.put(aKey, aElementToAdd);
        	subscribeOptionList.add(aKey);
        }
    }

    public Object getElement(String aKey){
        return subscribeOptionListHash.get(aKey);
    }

    public List<String> getList(){
    	if(subscribeOptionList == null){
    		subscribeOptionList = new ArrayList<String>();
    	}
        return subscribeOptionList;
    }


    /*
     * Utility method to check if this is
     * the root subscribeOptionList or not
     */
    public boolean isRoot(){
        // Matches ROOT ignoring case, so a path of "root" also counts; a null path would throw.
        return path.equalsIgnoreCase(ROOT);
    }

    /**
     * Installs new containers instead of clearing the old ones, so a list obtained earlier from
     * getList keeps its old keys.
     */
    public void empty(){
    	subscribeOptionListHash = new Hashtable<String,Object>();
        subscribeOptionList=new ArrayList<String>();
    }

}

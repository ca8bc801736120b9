/*
 * Firebase Realtime Database user record: the no-argument constructor lets Firebase build
 * instances when reading, public fields and getters supply stored values, and unmapped stored
 * properties are ignored.
 */
package com.obbero.sharedcode.rssreader.schema;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class User {

    public List followingLst = new ArrayList<FollowedItem>();
    public String test;

    public User(){

    }

    public User(String test){
        this.test = test;
    }

    public List getFollowingLst(){
        return followingLst;
    }

    public String getTest(){
        return test;
    }
}

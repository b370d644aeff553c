package com.ixnenex.liltrips.models;

import com.parse.ParseObject;

import java.util.Date;
import java.util.List;

/**
 * One day of a trip's log: the day's date and that day's TripLog entries.
 */
public class TripLogObject {
    public Date logDate;
    public List<ParseObject> logObjects;
}

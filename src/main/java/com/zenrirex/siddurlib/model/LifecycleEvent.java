/*
 * Holds one dated event record, filled either from a JSON store or from a local record store, and
 * always written back in the local column layout. readFields picks its key set from the reader's
 * concrete type: the JSON branch splits a single month/day/year string and marks the record
 * unsynced, while the other branch reads each column directly, including the row id.
 * getHebrewMonth returns the stored month, remapping months 12 and 13 when its flag is set.
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.BaseModel;
import com.zenrirex.model.DataReader;
import com.zenrirex.model.DataWriter;
import com.zenrirex.model.JsonStore;
import com.zenrirex.model.UriRecordStore;

public class LifecycleEvent extends BaseModel implements UriRecordStore.Storable {
	/**
	 * Local row id, exposed through getId and setId; only the non-JSON branch of readFields
	 * assigns it.
	 */
	public Integer recordId;
	public String guid;
	public String name;
	public String type;
	private Integer hebrewMonth;
	public Integer hebrewDay;
	public Integer hebrewYear;
	public String dateModified;
	public String dateLastSynced;
	public String dateEnglish;
	public Boolean isDeleted;
	public Boolean syncStatus;
	
	@Override
	public Integer getId() {
		return this.recordId;
	}
	
	@Override
	public void setId(Integer id) {
		this.recordId = id;
	}
	
	@Override
    protected void readFields(DataReader reader) {
        super.readFields(reader);
        
        // JSON keys differ from the local column names (for example "date_modified" versus
        // "dateModified", and "id" versus "GUID"), so the reader's type decides which names are
        // read.
        if(reader instanceof JsonStore) {
        	name = reader.getString("name");
            type = reader.getString("type");
            dateModified = reader.getString("date_modified");
            dateLastSynced = reader.getString("dateLastSynced");
            guid = reader.getString("id");
            
            // JSON has the Hebrew date stored as month/day/year
            String[] date = reader.getString("date_hebrew").split("/");
        	// For example, "7/15/20" gives month 7, day 15 and year 20; fewer than three parts, or
        	// a part that is not a number, throws instead.
        	hebrewMonth = Integer.valueOf(date[0]);
        	hebrewDay = Integer.valueOf(date[1]);
        	hebrewYear = Integer.valueOf(date[2]);
        	
        	// Events that arrive from JSON always start unsynced.
        	syncStatus = false;
        	// Only the exact string "Y" marks the event deleted; any other value gives false.
        	isDeleted = reader.getString("is_deleted").equals("Y");
        }
        else {
        	recordId = reader.getInteger("_id");
        	name = reader.getString("name");
            dateModified = reader.getString("dateModified");
            dateLastSynced = reader.getString("dateLastSynced");
            guid = reader.getString("GUID");
            type = reader.getString("type");
            dateEnglish = reader.getString("date_english");
            hebrewMonth = reader.getInteger("hebmonth");
            hebrewDay = reader.getInteger("hebday");
            hebrewYear = reader.getInteger("hebyear");
            syncStatus = reader.getBoolean("syncStatus");
            isDeleted = reader.getBoolean("isDeleted");
        }
    }
	
	@Override
    protected void writeFields(DataWriter writer) {
        // Local column names are used whatever the source, so an event read from JSON is saved
        // under local keys, with dateEnglish holding whatever it already had.
        writer.putInteger("_id", recordId);
        writer.putString("name", name);
        writer.putString("dateModified", dateModified);
        writer.putString("dateLastSynced", dateLastSynced);
        writer.putString("GUID", guid);
        writer.putString("type", type);
        writer.putString("date_english", dateEnglish);
        writer.putInteger("hebmonth", hebrewMonth);
        writer.putInteger("hebday", hebrewDay);
        writer.putInteger("hebyear", hebrewYear);
        writer.putBoolean("syncStatus", syncStatus);
        writer.putBoolean("isDeleted", isDeleted);
    }

	// When the flag is set, months 12 and 13 are shifted down by one
	public Integer getHebrewMonth(boolean isFeb) {
		// With the flag set, 13 gives 12 and 12 gives 11, while any other month comes back
		// unchanged; the comparisons unbox hebrewMonth, so a null month with the flag set throws
		// NullPointerException.
		Integer month=hebrewMonth;
		if(isFeb) {
			if(hebrewMonth==12) {
				month=11;
			}
			if(hebrewMonth==13) {
				month=12;
			}
		}
		return month;
	}
}

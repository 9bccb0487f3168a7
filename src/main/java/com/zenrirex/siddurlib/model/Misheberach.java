/*
 * Holds one name entry (first name, mother's name, gender and a public flag), read from either a
 * JSON store or a local record store and always written in the local layout. On the JSON branch,
 * missing flags fall back to defaults, the last-sync time is stamped with the moment of reading,
 * and the record starts unsynced. The local branch reads each column as stored, including the row
 * id. writeFields lets the base class write its part first, then adds the local keys.
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.BaseModel;
import com.zenrirex.model.DataReader;
import com.zenrirex.model.DataWriter;
import com.zenrirex.model.JsonStore;
import com.zenrirex.model.UriRecordStore;
import com.zenrirex.util.DateFormats;

import java.util.Date;

public class Misheberach extends BaseModel implements UriRecordStore.Storable {
	public Integer recordId;
	public String firstName;
	public String motherName;
	public Boolean isPublic;
	public String gender;
	public String dateModified;
	public String dateLastSynced;
	public String guid;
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
        if(reader instanceof JsonStore) {
        	firstName = reader.getString("first_name");
            motherName = reader.getString("mothers_name");
            gender = reader.getString("gender");
            dateModified = reader.getString("date_modified");
            // The second argument is the fallback, so a JSON entry without these keys reads as not
            // deleted and as public.
            isDeleted = reader.getBooleanOr("is_deleted", false);
            isPublic = reader.getBooleanOr("isPublic", true);
            dateModified = reader.getString("date_modified");
            // The last-sync time is not taken from the JSON; it is the current time, formatted
            // with DateFormats.utcDateTime.
            dateLastSynced = DateFormats.utcDateTime.format(new Date());
            guid = reader.getString("id");
        	syncStatus = false;
        }
        else {
        	// Only this branch sets recordId, which getId and setId expose.
        	recordId = reader.getInteger("_id");
            firstName = reader.getString("firstName");
            motherName = reader.getString("motherName");
            gender = reader.getString("gender");
            dateModified = reader.getString("dateModified");
            isDeleted = reader.getBoolean("isDeleted");
            isPublic = reader.getBoolean("isPublic");
            dateModified = reader.getString("dateModified");
            dateLastSynced = reader.getString("dateLastSynced");
            guid = reader.getString("GUID");
            syncStatus = reader.getBoolean("syncStatus");
        }
    }
	
	@Override
    protected void writeFields(DataWriter writer) {
		// The base class writes its fields before the local columns are added.
		super.writeFields(writer);
        writer.putInteger("_id", recordId);
        writer.putString("firstName", firstName);
        writer.putString("motherName", motherName);
        writer.putString("gender", gender);
        writer.putString("dateModified", dateModified);
        writer.putBoolean("isDeleted", isDeleted);
        writer.putBoolean("isPublic", isPublic);
        writer.putString("dateModified", dateModified);
        writer.putString("dateLastSynced", dateLastSynced);
        writer.putString("GUID", guid);
        writer.putBoolean("syncStatus", syncStatus);
    }
}

/*
 * Holds one location together with its alert settings: coordinates, display names, time offset,
 * time zone, alert days and next send time. readFields and writeFields use the same key for each
 * field, so a record that is read and then written back keeps every value under its original key.
 * Unlike the other models here, it reads no differently by reader type and has no id accessors.
 */
package com.zenrirex.siddurlib.model;

import com.zenrirex.model.BaseModel;
import com.zenrirex.model.DataReader;
import com.zenrirex.model.DataWriter;

public class ZmanimAlertLocation extends BaseModel {
	/**
	 * The row id is read as a string from "id", while locationId is a separate integer read from
	 * "location_id".
	 */
	public String rowId;
	public Integer locationId;
	public String zmanimId;
	public Double latitude;
	public Double longitude;
	public Double altitude;
	public String locationName;
	public String englishName;
	public String hebrewName;
	public Integer timeOffset;
	public String timeZone;
	public String alertDays;
	public String nextSendTime;
	
	@Override
	protected void readFields(DataReader reader) {
		super.readFields(reader);
		rowId = reader.getString("id");
		locationId = reader.getInteger("location_id");
		zmanimId = reader.getString("zmanim_id");	
		latitude = reader.getDouble("lat");
		longitude = reader.getDouble("long");
		altitude = reader.getDouble("altitude");
		locationName = reader.getString("location_name");
		englishName = reader.getString("englishName");
		hebrewName = reader.getString("hebrewName");
		timeOffset = reader.getInteger("time_offset");
		timeZone = reader.getString("time_zone");
		// The days value is kept as the raw string under "days" and is not parsed here.
		alertDays = reader.getString("days");
		nextSendTime = reader.getString("next_send");
	}
	
	@Override
    protected void writeFields(DataWriter writer) {
        super.writeFields(writer);
        writer.putString("id", rowId);
        writer.putInteger("location_id", locationId);
        writer.putString("zmanim_id", zmanimId);
        writer.putDouble("lat", latitude);
        writer.putDouble("long", longitude);
        writer.putDouble("altitude", altitude);
        writer.putString("location_name", locationName);
        writer.putString("englishName", englishName);
        writer.putString("hebrewName", hebrewName);
        writer.putInteger("time_offset", timeOffset);
        writer.putString("time_zone", timeZone);
        writer.putString("days", alertDays);
        writer.putString("next_send", nextSendTime);
    }
}

-- siddurlib schema, version 1. DbHelper runs one statement per line ending in ";".
-- Comments stand on their own lines only.
CREATE TABLE rb_location (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, elevation REAL, timeZone TEXT, latitude REAL, longitude REAL, inIsrael INTEGER DEFAULT 0, candleLightingOffset INTEGER, isAuto INTEGER DEFAULT 0, canEdit INTEGER DEFAULT 1, sort_order INTEGER, GUID TEXT, dateModified TEXT, isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);
-- The device location row: shown as "Automatic", not editable, first in the list.
INSERT INTO rb_location (name, isAuto, canEdit, sort_order, isDeleted, syncStatus) VALUES ('Automatic', 1, 0, 0, 0, 0);

-- siddurlib schema, version 3: calendar events (luach).
CREATE TABLE luach (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, date_english TEXT, hebmonth INTEGER, hebday INTEGER, hebyear INTEGER, dateModified TEXT, dateLastSynced TEXT, GUID TEXT, isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);

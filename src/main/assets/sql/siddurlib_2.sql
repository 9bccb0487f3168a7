-- siddurlib schema, version 2: Misheberach names.
CREATE TABLE misheberach (_id INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, motherName TEXT, gender TEXT, isPublic INTEGER, dateModified TEXT, dateLastSynced TEXT, GUID TEXT, isDeleted INTEGER DEFAULT 0, syncStatus INTEGER DEFAULT 0);

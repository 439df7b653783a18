-- Radar database (AppConstants.DATABASE_NAME, version AppConstants.DATABASE_VERSION).
-- Each country's radars are replaced whole when its update is downloaded.
CREATE TABLE radars (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    country_code TEXT NOT NULL,
    name TEXT,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    type TEXT NOT NULL
);
CREATE INDEX radars_country ON radars (country_code);

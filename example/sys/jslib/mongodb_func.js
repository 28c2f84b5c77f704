// Evaluated before every .tsp page script, after maplecat_func.js: the place for MongoDB helper
// functions over the "mgodb" global (MongoDbManager). None are needed yet.

/*
 * Hands out MongoDB clients cached per connection uri in a static map shared by every instance,
 * and wraps small BSON, filter, Jongo and ObjectId constructors so callers can build queries and
 * documents through one object.
 */
package com.nornevik.maplecat.db;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.model.Filters;
import com.nornevik.weppli.IWeppliContext;

import java.util.HashMap;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.jongo.Jongo;

@SuppressWarnings("deprecation")
public class MongoDbManager {
	private IWeppliContext iWeppliContext = null;
	/**
	 * Static, so all instances and every conn_name that resolves to the same uri reuse one client;
	 * this class never removes entries.
	 */
	private static HashMap<String, MongoClient> mClientMap = new HashMap<String, MongoClient>();
	public MongoDbManager(IWeppliContext iWeppliContext){
		this.iWeppliContext = iWeppliContext;
	}
	/**
	 * Returns the client for the configured connection uri, 
	 * creating and caching it on first use.
	 */
	public MongoClient getMongoClient(String conn_name){
		String dbman_mongodb_conn_str = iWeppliContext.getInitAttr("mdb_conn_uri_" + conn_name);
		MongoClient mongoClient;
		// Lookup and insert happen under one lock so two threads cannot each create a client for
		// the same uri.
		synchronized (mClientMap) {
		mongoClient = mClientMap.get(dbman_mongodb_conn_str);
		if(mongoClient==null){
			mongoClient = new MongoClient(new MongoClientURI(
            		dbman_mongodb_conn_str
            ));
			mClientMap.put(dbman_mongodb_conn_str, mongoClient);
		}
		}

        return mongoClient;
        
	}
	public Bson createBsonStr(String str){
		// Builds a one-field document with value 1, so "name" gives {name: 1}, the usual form of
		// an ascending index key or an inclusion projection.
		return new BsonDocument(str, new BsonInt64(1L));
	}
	public Document parseJSON(Object json){
		return Document.parse(json.toString());
	}
	public Bson eq(String fieldName, Object value) {
		return Filters.eq(fieldName, value);
	}
	public Bson eq(Object value) {
		return Filters.eq(value);
	}
	public Bson where(String value) {
		return Filters.where(value);
	}
	public Jongo makeJongo(DB db_obj) {
		return new Jongo(db_obj);
	}
	public ObjectId makeObjectId(String str) {
		return new ObjectId(str);
	}
}

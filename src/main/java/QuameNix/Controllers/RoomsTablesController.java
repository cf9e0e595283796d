/*
 * Serves the room and table layout: each public method checks the session token, reads or edits
 * the Table records from core.getAllTables(), and replies on the constructor's socket through
 * webServer.sendJsonResponse. The editing methods change that container in place and then pass the
 * whole container to core.updateTables. Its boolean picks between {"success":true} and
 * {"success":false} sent with status 500. Request values come from the parameters table and are
 * URL-decoded or run through decodeJsonString before use.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.Table;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsTablesController extends AbstractController {
	
	public RoomsTablesController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
	}
	
	/**
	 * Replies with {"tables":[...],"rooms":[...]}: tables holds each Table's toJson() in stored
	 * order, and rooms holds each distinct room name once, sorted in natural string order. For
	 * example, rooms "Patio", "Bar", "Patio" give ["Bar","Patio"].
	 */
	public void getRoomsTables() {
		if(!sessionTokenValid()) return;
		
		// Copies the stored tables into a plain ArrayList, so the indexed loop below works on a
		// java.util list.
		ArrayList<Table> rooms_tables = new ArrayList<Table>(core.getAllTables());
		JSONArray j_tables = new JSONArray();
		JSONArray j_room_names = new JSONArray();
		
		try
		{
			for(Table table : rooms_tables)
			{
				JSONObject j_table = table.toJson();
				j_tables.put(j_table);
			}
			
			//Room names
			if(!rooms_tables.isEmpty())
			{
				ArrayList<String> room_names = new ArrayList<String>();
				
				for(int i = 0, s_total = rooms_tables.size(); i < s_total; i++)
				{
					Table table = rooms_tables.get(i);
					// The duplicate test uses String equals, so names that differ only in case
					// ("Bar", "bar") both appear, with "Bar" sorted first.
					if(!room_names.contains(table.room))
						room_names.add(table.room);
				}
				
				Collections.sort(room_names);
				
				for(String name : room_names)
					j_room_names.put(name);
			}
		}
		catch(Exception error)
		{
			// Any failure while building the arrays sends an empty results array instead of the
			// tables/rooms object.
			webServer.sendJsonResponse(socket, jsonObjectToResultsObject(new JSONArray()).toString());
			return;
		}
		JSONObject results = new JSONObject();
		
		try {
			results.put("tables", j_tables);
			results.put("rooms", j_room_names);
			// If a put throws, the catch below swallows it and no response is written.
			webServer.sendJsonResponse(socket, results.toString());
		} catch (JSONException error) {}
	}
	
	/**
	 * Expects "tables" to be URL-encoded JSON shaped as
	 * {"tables":[{"id","turn","name","type","X","Y","room"}]}, with X and Y in upper case. It
	 * parses every row before touching the stored list, so a malformed row sends a 500 and leaves
	 * the store unchanged.
	 */
	public void saveRoom() {
		if(!sessionTokenValid()) return;
		
		POSDataContainer tables = core.getAllTables();
		
		String query = parameters.get("tables");
		String decoded = null;
		
		try { decoded = URLDecoder.decode(query, "UTF-8"); }
		catch (UnsupportedEncodingException error) { return; }
		
		POSDataContainer save_tables = new POSDataContainer();
		
		try
		{
			// A missing key or a wrong value type in any row throws JSONException and ends in the
			// 500 reply below.
			JSONObject object = new JSONObject(decoded);
			JSONArray array = object.getJSONArray("tables");

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject row = array.getJSONObject(i);
				Table t = new Table();
				t.id = row.getInt("id");
				t.turn = row.getInt("turn");
				t.name = row.getString("name");
				t.type = row.getString("type");
				t.x = row.getInt("X");
				t.y = row.getInt("Y");
				t.room = row.getString("room");
				
				save_tables.add(t);
			}
		}
		catch (JSONException e)
		{
			webServer.sendJsonResponse(socket, "{\"success\":false}", 500);
			return;
		}
		
		String s_room_name = parameters.get("roomName");
		s_room_name = decodeJsonString(s_room_name);
		
		//Replace tables that have an ID, add tables without one
		for(int i = 0, s_total = save_tables.size(); i < s_total; i++)
		{
			Table table = (Table) save_tables.get(i);
			// An id of 0 marks a new table that is appended. A nonzero id replaces the stored
			// table with that id at its existing index. Example: stored ids [3,5] and incoming
			// [5,0] give [3, incoming 5, new table].
			if(table.id != 0)
			{
				//get table by id;
				for(int j = 0, t_total = tables.size(); j < t_total; j++)
				{
					Table query_table = (Table) tables.get(j);
					if(query_table.id == table.id)
					{
						tables.set(j, table); //update table
						// Ids are taken as unique, so only the first stored match is replaced.
						break;
					}
				}
			}
			else tables.add(table); //add new table
		}
		
		boolean success = core.updateTables(tables);
		
		JSONObject results = new JSONObject();
		try {
			if(success) {
				results.put("success", true);
				webServer.sendJsonResponse(socket, results.toString());
			} else {
				results.put("success", false);
				webServer.sendJsonResponse(socket, results.toString(), 500);
			}
		} catch (JSONException error) {}
	}
	
	/**
	 * Removes the first table whose room and name both equal the decoded parameters exactly,
	 * including case, then persists the list. With no match, success stays false and the reply is
	 * a 500.
	 */
	public void removeTable() {
		if(!sessionTokenValid()) return;
		
		boolean success = false;
		
		try
		{
			String s_tableName = parameters.get("tableName");
			String s_roomName = parameters.get("room");
			s_tableName = URLDecoder.decode(s_tableName, "UTF-8");
			s_roomName = URLDecoder.decode(s_roomName, "UTF-8");
			
			POSDataContainer tables = core.getAllTables();
	
			for(int i = 0, s_total = tables.size(); i < s_total; i++) 
			{
				Table table = (Table) tables.get(i);
				if(table.room.equals(s_roomName) && table.name.equals(s_tableName))
				{
					// The break right after remove keeps the loop from indexing past the shortened
					// container with the old size bound.
					tables.remove(i);
					success = core.updateTables(tables);
					break;
				}
			}
		}
		catch(Exception error) { error.printStackTrace(); }
		
		JSONObject results = new JSONObject();
		
		try {
			if(success) {
				results.put("success", true);
				webServer.sendJsonResponse(socket, results.toString());
			} else {
				results.put("success", false);
				webServer.sendJsonResponse(socket, results.toString(),500);
			}
		} catch (JSONException error) {}
	}
	
	public void removeRoom() {
		if(!sessionTokenValid()) return;
		
		String s_room_name = parameters.get("roomName");
		s_room_name = decodeJsonString(s_room_name);
		
		POSDataContainer tables = core.getAllTables();
		boolean success = false;
		
		try
		{
			//Delete Tables with room name
			for(int i = tables.size() - 1; i >= 0; i--)
			{
				Table t = (Table) tables.get(i);
				if(s_room_name.equalsIgnoreCase(t.room))
					tables.remove(i);
			}
			
			// updateTables runs even when no table matched, so an unknown room still reports
			// whatever updateTables returns.
			success = core.updateTables(tables);
		}
		catch(Exception e) {}
		
		JSONObject results = new JSONObject();
		
		try {
			if(success) {
				results.put("success", true);
				webServer.sendJsonResponse(socket, results.toString());
			} else {
				results.put("success", false);
				webServer.sendJsonResponse(socket, results.toString(),500);
			}
		} catch (JSONException error) {}
	}
	
	/**
	 * Every table whose room matches oldRoomName, ignoring case, gets newRoomName exactly as sent.
	 * If newRoomName names an existing room, the two rooms' tables share one name afterwards.
	 */
	public void renameRoom() {
		if(!sessionTokenValid()) return;
		
		String s_old_room_name = parameters.get("oldRoomName");
		String s_new_room_name = parameters.get("newRoomName");
		s_old_room_name = decodeJsonString(s_old_room_name);
		s_new_room_name = decodeJsonString(s_new_room_name);

		POSDataContainer tables = core.getAllTables();
		boolean success = false;
		
		try
		{
			//Update tables that have room name as value
			for(int i = 0, s_tables_total = tables.size(); i < s_tables_total; i++)
			{
				Table t = (Table) tables.get(i);
				if(s_old_room_name.equalsIgnoreCase(t.room)) {
					t.room = s_new_room_name;
					tables.set(i, t);
				}
			}
			
			// Any exception in the loop or the save leaves success false, and the reply is a 500.
			success = core.updateTables(tables);
		}
		catch(Exception e) {}
		
		JSONObject results = new JSONObject();
		
		try {
			if(success) {
				results.put("success", true);
				webServer.sendJsonResponse(socket, results.toString());
			} else {
				results.put("success", false);
				webServer.sendJsonResponse(socket, results.toString(),500);
			}
		} catch (JSONException error) {}
	}
	
	
	
}

/*
 * Keeps host-side objects in a map under random UUID strings. add returns the new id, find yields
 * null for an unknown id, and remove ignores one.
 */
package com.pelmevex.android.scripting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceRepository {

	private Map<String,Object> _instances;

	public InstanceRepository() {
		_instances = new HashMap<String, Object>();
	}
	
	public String add(Object instance){
		String id = generateID();
		
		_instances.put(id, instance);
		
		return id;
	}
	
	public Object find(String id){
		if (_instances.containsKey(id)){
			return _instances.get(id);
		}
		
		return null;
	}
	
	public void remove(String id){
		if (_instances.containsKey(id)){
			_instances.remove(id);
		}
	}
	
	private String generateID(){
		return UUID.randomUUID().toString();
	}
}

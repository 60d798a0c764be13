/*
 * Holds one method's return type and its arguments keyed by name, each wrapped in a
 * TypeRegistration that records its type and position. register adds each name once. sortArguments
 * gives a position-ordered copy that Builder uses for generated parameter lists.
 */
package com.pelmevex.android.scripting;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodRegistration extends Registration {

	/**
	 * Null means the method returns nothing, and Builder then emits the variant without a result
	 * callback.
	 */
	private Type _returnType;
	
	private ConcurrentHashMap<String, TypeRegistration> _arguments;

	public MethodRegistration() {
		_name = "";
		_arguments = new ConcurrentHashMap<String,TypeRegistration>();
	}

	public Type getReturnType() {
		return _returnType;
	}

	public void setReturnType(Type type) {
		_returnType = type;
	}

	public ConcurrentHashMap<String, TypeRegistration> getArguments() {
		return _arguments;
	}
	
	/**
	 * Sorts a list copy of the entries and rebuilds them into a LinkedHashMap so iteration keeps
	 * that order. Indexes 2, 0, 1 come back as 0, 1, 2, and the stored map is not reordered.
	 */
	public Map<String,TypeRegistration> sortArguments(){

		List<Map.Entry<String, TypeRegistration>> list = new LinkedList<Map.Entry<String,TypeRegistration>>(_arguments.entrySet());
		Collections.sort(list, new TypeRegistrationIndexComparator());
		
		Map<String, TypeRegistration> sortedMap = new LinkedHashMap<String, TypeRegistration>();
		for(Map.Entry<String,TypeRegistration> entry : list){
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return 	sortedMap;
	}

	public void setArguments(ConcurrentHashMap<String, TypeRegistration> arguments) {
		_arguments = arguments;
	}

	/**
	 * The first registration of a name wins; a later call with that name but another type or index
	 * changes nothing.
	 */
	public void register(String name, Type type, int index) {
		
		//Check to see if we've already found and added this argument.
		TypeRegistration exists = _arguments.get(name);
		if (exists == null){
			//Create a new type registration to hold on to the argument.
			TypeRegistration registration = new TypeRegistration();
			registration.setName(name);
			registration.setActualType(type);
			registration.setIndex(index);

			//Add the argument to the list of arguments.
			_arguments.put(name, registration);
		}
	}

	/**
	 * Equal indexes compare as 0, and Collections.sort is stable, so tied entries keep their
	 * entry-set order.
	 */
	public class TypeRegistrationIndexComparator implements  Comparator<Map.Entry<String, TypeRegistration>>
	{
	    @Override
	    public int compare( Map.Entry<String, TypeRegistration> o1,  Map.Entry<String, TypeRegistration> o2 )
	    {
	    	return o1.getValue().getIndex() < o2.getValue().getIndex() 
					? -1 : 
				o1.getValue().getIndex() > o2.getValue().getIndex() 
					? 1 :
				o1.getValue().getIndex() == o2.getValue().getIndex() 
					? 0 : 
				0;
	    }
	}


}

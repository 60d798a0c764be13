/*
 * Builds one namespace's type table by reflecting over a class's public methods and fields and
 * handing each to that type's TypeRegistration, keyed by simple class name.
 */
package com.pelmevex.android.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class NamespaceRegistration extends Registration {

	private ConcurrentHashMap<String,TypeRegistration> _types;

	public NamespaceRegistration() {
		_name = "";
		_types =  new ConcurrentHashMap<String,TypeRegistration>();
	}

	public ConcurrentHashMap<String,TypeRegistration> getTypes() {
		return _types;
	}

	public void setTypes(ConcurrentHashMap<String,TypeRegistration> types) {
		_types = types;
	}

	public void Register(Type type) {

		String fullTypeName = ReflectHelper.getClassName(type);
		String typeName = ReflectHelper.getSimpleClassName(type);

		// Because the key is the simple name, classes with the same simple name in different
		// packages share one registration. It keeps the first class's actual and full type names
		// while both classes add their members.
		TypeRegistration typeReg = _types.get(typeName);
		if (typeReg == null) {
			typeReg = new TypeRegistration();
			typeReg.setName(typeName);
			typeReg.setActualType(type);
			typeReg.setFullTypeName(fullTypeName);
			_types.put(typeName, typeReg);
		}

		Method[] methods = ReflectHelper.getPublicMethods(type);
		for (int i = 0; i < methods.length; i++) {
			typeReg.register(methods[i]);
		}
		
		Field[] fields = ReflectHelper.getPublicFields(type);
		for (int i = 0; i < fields.length; i++) {
			typeReg.register(fields[i]);
		}
	}
}

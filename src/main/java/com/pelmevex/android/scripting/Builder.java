/*
 * Generates one JavaScript text that defines the pelmevex_types runtime and then, for every
 * namespace and type in the TypeRegistry, these members: a global namespace object, a constructor,
 * get and set accessors for each property, a prototype function for each method and a Destroy
 * function. Each generated function gathers its parameters into an array of name/value pairs. It
 * hands that array, with quoted namespace, type and member names, to the matching pelmevex_types
 * call, which serializes a command for the host. The runtime always precedes the generated types,
 * and type output follows the registry maps' iteration order. Every emit call builds the text anew
 * from the registry's current contents.
 */
package com.pelmevex.android.scripting;

import java.util.Map;

public class Builder {
	
	/**
	 * Platform line separator placed between generated lines.
	 */
	private static final String newLine = System.getProperty("line.separator");
	
	private static final String ScriptTagBegin = "<script type='text/javascript'>";
	
	private static final String ScriptTagEnd = "</script>";
	
	/**
	 * Each namespace becomes a global variable holding an empty object, and the type constructors
	 * are attached to it. For example, 'App' yields var App = {};. The name must therefore be a
	 * valid JavaScript identifier, since it is inserted as-is.
	 */
	private static final String NamespaceFormat = "var %s = {};";
	
	/**
	 * Shared runtime, emitted once before any type. Instances live in an array. create pushes the
	 * object with an empty _id and sends its array index; the reply then fills in the real id
	 * through pelmevexTypesRanCreate. Until that reply arrives, findInstance cannot match the
	 * object, so setProperty, getProperty, method and destroy do nothing for it. raiseCommand
	 * calls mbx_internal.raiseCommand synchronously when it is defined and parses its JSON reply.
	 * Otherwise it navigates to an 'mbrix-command=' URL, and the callback never runs. getProperty
	 * and method keep only the latest callback in instance._fn, so a second call before the reply
	 * replaces the first. The on* hooks forward to MBRIX only when both MBRIX and that member are
	 * defined; otherwise the event is ignored.
	 */
	private static final String ObjectModelScript = new StringBuilder()
			.append("var launchOnLoad = true; ").append(newLine)
			.append("var pelmevex_types = {}; ").append(newLine)
			.append("pelmevex_types.latest_index = 0; ").append(newLine)
			.append("pelmevex_types.instances = []; ").append(newLine)
			.append("pelmevex_types.findInstance = function(id){  ").append(newLine)
			.append("    for(var i = 0; i < pelmevex_types.instances.length; i++){ ").append(newLine)
		    .append("        var instance = pelmevex_types.instances[i]; ").append(newLine)
		    .append("        if(instance._id == id) ").append(newLine)
		    .append("            return instance; ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("    return false; ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.removeInstance = function(id){  ").append(newLine)
		    .append("    for(var i = 0; i < pelmevex_types.instances.length; i++){ ").append(newLine)
		    .append("        var instance = pelmevex_types.instances[i]; ").append(newLine)
		    .append("        if(instance._id == id) ").append(newLine)
		    .append("            pelmevex_types.instances.splice(i, 1); ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.createCommand = function(kind, namespace, type, name, index, id, arguments){ ").append(newLine)
		    .append("    var command = { ").append(newLine)
		    .append("        kind : kind, ").append(newLine)
		    .append("        namespace : namespace, ").append(newLine)
		    .append("        type : type, ").append(newLine)
		    .append("        name : name, ").append(newLine)
		    .append("        index : index, ").append(newLine)
		    .append("        id : id, ").append(newLine)
		    .append("        arguments : arguments ").append(newLine)
		    .append("    }; ").append(newLine)
		    .append("    return  JSON.stringify(command); ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.raiseCommand = function(cmd, fn){ ").append(newLine)
			.append("\t if(typeof mbx_internal != 'undefined' && typeof mbx_internal.raiseCommand != 'undefined'){ ").append(newLine)
			.append("\t\tvar result = mbx_internal.raiseCommand(cmd);").append(newLine)
			.append("\t\tvar resultObj = JSON.parse(result); ").append(newLine)
			.append("\t\tif(fn){ ").append(newLine)
			.append("\t\t\tfn(resultObj);").append("\t\t}\t").append(newLine)
			.append("\t } else{\t").append(newLine)
			.append("         window.location = 'mbrix-command=' + cmd; ").append(newLine)
			.append("\t }").append(newLine)
			.append("}; ").append(newLine)
			
		    .append("pelmevex_types.create = function(namespace, type, o, arguments){ ").append(newLine)
		    .append("    o._id = ''; ").append(newLine)
		    .append("    pelmevex_types.instances.push(o); ").append(newLine)
		    .append("    var index = pelmevex_types.instances.length - 1; ").append(newLine)
		    .append("    var cmd = pelmevex_types.createCommand('Create', namespace, type, '', index, '', arguments); ").append(newLine)
		    .append("    pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanCreate(r.index, r.id) }); ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.setProperty = function(namespace, type, name, o, arguments){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        var cmd = pelmevex_types.createCommand('SetProperty', namespace, type, name, 0, instance._id, arguments); ").append(newLine)
		    .append("         pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanSetProperty(r.id); }); ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.getProperty = function(namespace, type, name, o, fn){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        instance._fn = fn; ").append(newLine)
		    .append("        var cmd = pelmevex_types.createCommand('GetProperty', namespace, type, name, 0, instance._id, []); ").append(newLine)
		    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanGetProperty(r.id, r.result);  }); ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.method = function(namespace, type, name, o, arguments, fn){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        instance._fn = fn; ").append(newLine)
		    .append("        var cmd = pelmevex_types.createCommand('Method', namespace, type, name, 0, instance._id, arguments); ").append(newLine)
		    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanMethod(r.id, r.result); }); ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.destroy = function(namespace, type, o){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        var cmd = pelmevex_types.createCommand('Destroy', namespace, type, '', 0, instance._id, []); ").append(newLine)
		    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanDestroy(r.id) }); ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.ranCreate = function(index, id){ ").append(newLine)
		    .append("    var instance = pelmevex_types.instances[index]; ").append(newLine)
		    .append("    instance._id = id; ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.ranGetProperty = function(id, result){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        var fn = instance._fn; ").append(newLine)
		    .append("        if(fn){ ").append(newLine)
		    .append("            fn(result); ").append(newLine)
		    .append("        } ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
			
		    .append("pelmevex_types.ranSetProperty = function(id){ ").append(newLine)
		    .append(" ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.ranMethod = function(id, result){ ").append(newLine)
		    .append("    var instance = pelmevex_types.findInstance(id); ").append(newLine)
		    .append("    if(instance){ ").append(newLine)
		    .append("        var fn = instance._fn; ").append(newLine)
		    .append("        if(fn){ ").append(newLine)
		    .append("            fn(result); ").append(newLine)
		    .append("        } ").append(newLine)
		    .append("    } ").append(newLine)
		    .append("}; ").append(newLine)
		
		    .append("pelmevex_types.ranDestroy = function(id){ ").append(newLine)
		    .append("    pelmevex_types.removeInstance(id); ").append(newLine)
		    .append("}; ").append(newLine)
		    .append(" ").append(newLine)
		    .append("function pelmevexTypesRanCreate(index, id){ ").append(newLine)
		    .append("\tconsole.log('pelmevexTypesRanCreate('+ index +', '+ id +')'); ").append(newLine)
		    .append("\tpelmevex_types.ranCreate(index, id); ").append(newLine)
		    .append("} ").append(newLine)
		    .append("function pelmevexTypesRanGetProperty(id, result){ ").append(newLine)
		    .append("\tpelmevex_types.ranGetProperty(id, result); ").append(newLine)
		    .append("} ").append(newLine)
		    .append("function pelmevexTypesRanSetProperty(id){ ").append(newLine)
		    .append("\tpelmevex_types.ranSetProperty(id); ").append(newLine)
		    .append("} ").append(newLine)
		    .append("function pelmevexTypesRanMethod(id, result){ ").append(newLine)
		    .append("\tpelmevex_types.ranMethod(id, result); ").append(newLine)
		    .append("} ").append(newLine)
		    .append("function pelmevexTypesRanDestroy(id){ ").append(newLine)
		    .append("\tpelmevex_types.ranDestroy(id); ").append(newLine)
		    .append("} ").append(newLine)
		    .append(" function onOrientationWillChange(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.orientationWillChange != 'undefined') MBRIX.orientationWillChange(); } ").append(newLine)
		    .append(" function onOrientationDidChange(orientation, width, height){ if(typeof MBRIX != 'undefined' && typeof MBRIX.orientationDidChange != 'undefined') MBRIX.orientationDidChange(orientation, width, height); } ").append(newLine)
		    .append(" function onApplicationDidEnterBackground(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.applicationDidEnterBackground != 'undefined') MBRIX.applicationDidEnterBackground(); } ").append(newLine)
		    .append(" function onApplicationWillEnterForeground(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.applicationWillEnterForeground != 'undefined') MBRIX.applicationWillEnterForeground(); } ").append(newLine)
		    .append(" function onPlayerPlaybackDidFinish(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerPlaybackDidFinish != 'undefined') MBRIX.playerPlaybackDidFinish(); } ").append(newLine)
		    .append(" function onPlayerPlaybackStateDidChange(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerPlaybackStateDidChange != 'undefined') MBRIX.playerPlaybackStateDidChange(); } ").append(newLine)
		    .append(" function onPlayerDurationAvailable(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerDurationAvailable != 'undefined') MBRIX.playerDurationAvailable(); } ").append(newLine)
		    .append(" function onOnWillClose(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.onWillClose != 'undefined') MBRIX.onWillClose(); } ").append(newLine)
		    .append(" function onShouldRotateToOrientation(image){ if(typeof MBRIX != 'undefined' && typeof MBRIX.shouldRotateToOrientation != 'undefined') MBRIX.shouldRotateToOrientation(image); } ").append(newLine)
		    .append(" ").append(newLine)
		    .toString();
	
	/**
	 * The third placeholder is the constructor's parameter list. emit always fills it with an
	 * empty string, so generated constructors take no parameters and their Create command carries
	 * an empty arguments array.
	 */
	private static final String TypeConstructorFormatBegin = "%s.%s = function(%s){ " + newLine + " var arguments = []; " + newLine;
	
	/**
	 * Passing this registers the new object in pelmevex_types.instances before any prototype
	 * member can look it up.
	 */
	private static final String TypeConstructorFormatEnd = "pelmevex_types.create('%s', '%s', this, arguments); " + newLine + " };";

	/**
	 * Used for a method with no return type and no arguments. Assigning the fresh array replaces
	 * the function's implicit arguments object, so only the pushed name/value pairs are sent.
	 */
	private static final String MethodFormatBegin = "%s.%s.prototype.%s = function(){ " + newLine + " var arguments = []; " + newLine;
	
	/**
	 * The fourth placeholder receives the index-ordered parameter names joined with commas, for
	 * example 'x,y'.
	 */
	private static final String MethodWithArgsFormatBegin = "%s.%s.prototype.%s = function(%s){ " + newLine + " var arguments = []; " + newLine;
	
	/**
	 * Passes false as the callback, so a void call overwrites instance._fn. A callback still
	 * pending from an earlier getter or returning method on the same object is then not run when
	 * its reply arrives.
	 */
	private static final String MethodFormatEnd = "pelmevex_types.method('%s', '%s', '%s', this, arguments, false); " + newLine + " };";

	/**
	 * The caller passes a callback as the only parameter, and the result reaches it asynchronously
	 * rather than as a return value.
	 */
	private static final String MethodWithReturnFormatBegin = "%s.%s.prototype.%s = function(fn){ var arguments = []; " + newLine;
	
	/**
	 * The callback follows the declared parameters, for example play(speed, fn).
	 */
	private static final String MethodWithReturnWithArgsFormatBegin = "%s.%s.prototype.%s = function(%s, fn){ " + newLine + " var arguments = []; " + newLine;
	
	private static final String MethodWithReturnFormatEnd = "pelmevex_types.method('%s', '%s', '%s', this, arguments, fn); " + newLine + " };";

	/**
	 * The accessor name is 'set' plus the property name as registered, so property Title yields
	 * setTitle(val). The parameter is always named val, and it is sent as an argument named 'val'.
	 */
	private static final String SetPropertyFormatBegin = "%s.%s.prototype.set%s = function(val){ " + newLine + " var arguments = []; " + newLine;
	
	private static final String SetPropertyFormatEnd = "pelmevex_types.setProperty('%s', '%s', '%s', this, arguments); " + newLine + " };";

	/**
	 * The namespace, type and property names fill the placeholders twice. The first set builds the
	 * prototype path and the second becomes the quoted strings in the command. For example,
	 * App.Player.prototype.getTitle calls getProperty('App', 'Player', 'Title', this, fn). Getters
	 * send no arguments.
	 */
	private static final String GetPropertyFormat = "%s.%s.prototype.get%s = function(fn){ " + newLine + " pelmevex_types.getProperty('%s', '%s', '%s', this, fn); " + newLine + " };";

	/**
	 * Every type gets a parameterless Destroy on its prototype, even when it has no properties or
	 * methods.
	 */
	private static final String DestroyFormat = "%s.%s.prototype.Destroy = function(){ " + newLine + " pelmevex_types.destroy('%s', '%s', this); " + newLine + " };";

	/**
	 * The same text fills both placeholders, so the value is the JavaScript parameter of that
	 * name. Argument count yields arguments.push({ name : 'count', value : count }).
	 */
	private static final String ArgumentFormat = " " + newLine + " arguments.push({ name : '%s', value : %s }); " + newLine + " ";

	/**
	 * Only the reference is kept here; the namespaces and types are read when emit runs.
	 */
	private TypeRegistry _registry;
	
	public Builder(TypeRegistry registry){
		_registry = registry;
	}
	
	/**
	 * Must not be null, because the if unboxes the Boolean and null throws NullPointerException.
	 * True brackets the output with script start and end tags for embedding in HTML; false returns
	 * bare JavaScript.
	 */
	public String emit(Boolean wrapInScriptTag){

		StringBuilder script = new StringBuilder();	
		
		if (wrapInScriptTag) {
			script.append(ScriptTagBegin).append(newLine);
		}
		
		//Setup our object model script.
		script.append(ObjectModelScript).append(newLine);
		
		// Add the registered namespaces, types and method.
		for (Map.Entry<String, NamespaceRegistration> namespaceEntry : _registry.getNamespaces().entrySet()){
			// The registration's getName supplies the JavaScript identifier, not the map key, and
			// map iteration sets the order of namespace declarations.
			NamespaceRegistration namespace = namespaceEntry.getValue();
			
			//Add the namespace to the script.
			script.append(String.format(NamespaceFormat, namespace.getName())).append(newLine);
			
			//Let's loop over our registered types.
			for (Map.Entry<String, TypeRegistration> typeEntry : namespace.getTypes().entrySet()) {
				TypeRegistration type = typeEntry.getValue();

				//Add the type constructor to the script.
				script.append(String.format(TypeConstructorFormatBegin, namespace.getName(), type.getName(), ""))
					  .append(newLine);
				script.append(String.format(TypeConstructorFormatEnd, namespace.getName(), type.getName()))
					  .append(newLine);

				//Add the properties to the script.
				for (Map.Entry<String, PropertyRegistration> propertyEntry : type.getProperties().entrySet()) {
					PropertyRegistration property = propertyEntry.getValue();
					// Each property produces a getter here and a setter below, with no check that
					// the names are unique across properties and methods.
					script.append(String.format(GetPropertyFormat, namespace.getName(), type.getName(), property.getName(), 
							namespace.getName(), type.getName(), property.getName()))
						  .append(newLine);
					// The setter is assembled in three pieces because its val argument must be
					// pushed between the function head and the pelmevex_types.setProperty call.
					script.append(String.format(SetPropertyFormatBegin, namespace.getName(), type.getName(), property.getName()));
					script.append(String.format(ArgumentFormat, "val", "val"));
					script.append(String.format(SetPropertyFormatEnd, namespace.getName(), type.getName(), property.getName()))
						  .append(newLine);
				}
				
				
				//Add each method to the script.
				for (Map.Entry<String, MethodRegistration> methodEntry : typeEntry.getValue().getMethods().entrySet()) {
					MethodRegistration method = methodEntry.getValue();					
					// Whether any arguments exist, not the joined text, picks the format variant.
					// This keeps a no-argument returning method at function(fn) instead of
					// function(, fn).
					Boolean hasArgs = method.getArguments().size() > 0;
					// Parameter names come from sortArguments, ordered by each argument's
					// registered index. join takes the map keys, which register sets equal to the
					// argument names pushed below.
					String argList = join(method.sortArguments(), ",");
					
					// A null return type selects the void variants, which pass false instead of a
					// caller callback.
					if(method.getReturnType() != null){

						if (hasArgs){
							script.append(String.format(MethodWithReturnWithArgsFormatBegin, namespace.getName(), type.getName(), method.getName(), argList))
							  .append(newLine);
						} else{
							script.append(String.format(MethodWithReturnFormatBegin, namespace.getName(), type.getName(), method.getName()))
							  .append(newLine);
						}

						// Pushes iterate the unsorted argument map, so entry order in the sent
						// array need not match the parameter order. Each entry carries its name
						// next to its value.
						for (Map.Entry<String, TypeRegistration> argumentEntry : method.getArguments().entrySet()) {
							script.append(String.format(ArgumentFormat, argumentEntry.getValue().getName(), argumentEntry.getValue().getName()));
						}
						// For method seek with argument pos on App.Player, this completes
						// App.Player.prototype.seek = function(pos, fn){...}, which ends in
						// pelmevex_types.method('App', 'Player', 'seek', this, arguments, fn).
						script.append(String.format(MethodWithReturnFormatEnd, namespace.getName(), type.getName(), method.getName()))
						  .append(newLine);
					} else{
						
						if(hasArgs){
							script.append(String.format(MethodWithArgsFormatBegin, namespace.getName(), type.getName(), method.getName(), argList))
							  .append(newLine);
						}else{
							script.append(String.format(MethodFormatBegin, namespace.getName(), type.getName(), method.getName()))
							  .append(newLine);
						}

						for (Map.Entry<String, TypeRegistration> argumentEntry : method.getArguments().entrySet()) {
							script.append(String.format(ArgumentFormat, argumentEntry.getValue().getName(), argumentEntry.getValue().getName()));
						}

						script.append(String.format(MethodFormatEnd, namespace.getName(), type.getName(), method.getName()))
						  .append(newLine);
					}
				}

				//Add a Destroy method to each type constructor.
				script.append(String.format(DestroyFormat, namespace.getName(), type.getName(), namespace.getName(), type.getName()));
			}
		}

		if (wrapInScriptTag){
			script.append(ScriptTagEnd).append(newLine);
		}
		
		// The full ObjectModelScript is included on every call. Injecting two outputs into one
		// page therefore re-declares pelmevex_types and starts a new empty instances array.
		return script.toString();
	}
	
	/**
	 * Concatenates only the keys, in the map's iteration order, with the separator between keys
	 * and none at either end. For example, keys a, b, c with ',' give 'a,b,c', and an empty map
	 * gives an empty string.
	 */
	private String join(Map<String, TypeRegistration> arguments, String seperator){
		StringBuilder builder = new StringBuilder();
		
		Boolean first = true;
		for(Map.Entry<String, TypeRegistration> argumentEntry : arguments.entrySet()) {
			if(first){
				first = false;
			}else{
				builder.append(seperator);
			}
			
			builder.append(argumentEntry.getKey());
		}
		return builder.toString();
	}
}

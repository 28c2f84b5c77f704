package FESI.jslib;

/**
* JSGlobalObject is the JScrip object interface to the Java environement. It includes methods to
* create wrappers for objects, to fetch objects encapsulated by wrappers, 
* and to create specific objects
* @see JSObject
* @see JSException
* @see JSConstructorObject
* @see JSErrorObject
* @see JSFunction 
* @see JSFunctionAdapter 
* @see JSReferenceError
* @see JSSyntaxError
* @see JSThrowError
* @see JSTypeError
* @see JSURIError
* @see JSConstructorArray
*/
public interface JSGlobalObject extends JSObject
{
	/**
	* Get a JS object that represents a Java Bean.  The object will have corresponding
	* properties for each gettable and settable property, and an operator method for
	* each bean method.
	*     
	* @param bean The Java Bean to make a wrapper for
	* @return The DPJSBeanWrapper wrapping this object
	*/
	public  Object makeBeanWrapper(Object bean);


	/**
	* Get the java object that wraps a JS object that represents a Java Bean.
	*     
	* @param wrapper The JS wrapper to return the wrapped object for
	* @return The DPJSBeanWrapper
	* @throws JSException if the wrapper is not a JS wrapper for a Java Bean.
	*/
	public  Object getWrappedBean(Object wrapper)
		throws JSException;

/**
 * Construct a JS object
 * @return The JSObject that was created
 */
   public JSObject makeJSObject();


/**
 * Construct a JS object from an existing JS object.
 * <p>
 * The object passed in is used as the prototype of the new object constructed.
 * The object passed in can be a JS Java wrapper for a Java Object to mimic for example a Java map.
 * </p>
 *
 * @param source JS object to use as base
 * @return The JS object that was constructed
 */
   public  JSObject makeJSObject(JSObject source);

/**
* Get a JS object that represents a Java Object.
* This is similar to makeBeanWrapper, except that it does not use getters amd setters
*     
* @param object The object to make a wrapper for
* @return The DPJSBeanWrapper wrapping this object, or null if the object does not have public methods.
*/
	public  JSObject makeObjectWrapper(Object object);


/**
* Get the java object that wraps a JS object that represents a Java Object.
* The wrapper must be an object created via makeObjectWrapper().
*     
* @param wrapper The JS wrapper to return the wrapped object for
* @return The DPJSBeanWrapper
* @throws JSException if the wrapper is not a JS wrapper for a Java object.
*/
	public  Object getWrappedObject(JSObject wrapper)
		throws JSException;


	/**
	 * Construct a JS array object; it is returned through the plain JSObject interface like the
	 * other factory methods here.
	 */
	public JSObject makeJSArrayObject();

}

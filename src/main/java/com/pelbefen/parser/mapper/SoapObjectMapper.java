package com.pelbefen.parser.mapper;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import unnamed.AppUtils;
import unnamed.SoapObject;

public class SoapObjectMapper {

    private static final String STRING_NULL = "null";
    private static final String STRING_ANY_TYPE = "anyType{}";

    public SoapObjectMapper() {
    }

    /**
     * Deserializes a complex {@link SoapObject} into another {@link Class}, this method works
     * recursively when it finds fields that are not a primitive.<br><br>
     * To deserialize a field you must specify the deserialize is desirable using the
     * {@link SoapDeserialize} annotation.
     *
     * @param soapObject The {@link SoapObject} that needs to be deserialized.
     * @param tClass     The {@link Class} type.
     * @param <T>        The type of the desired object to be returned
     * @return An object of desired {@link Class} type.
     * @throws ClassNotFoundException     If the {@link Class} to be deserialized is not found.
     * @throws InstantiationException     If there is an error instantiating the given {@link Class}
     * @throws IllegalAccessException     If there is an error accessing the given {@link Class}
     * @throws NoSuchMethodException      If there is an error getting the constructor method of
     *                                    the {@link Class}
     * @throws InvocationTargetException  If there is an error calling the constructor method of
     *                                    the {@link Class}
     */
    public <T> T deserialize(SoapObject soapObject, Class<T> tClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Get class fields
        List<Field> fields = new ArrayList<>();
        // The declared class's own fields come first and inherited ones follow, so deserialize and
        // serialize both walk fields in that order.
        fields = getAllNonStaticFields(fields, tClass);

        // Getting instance of the tClass
        T instance = getInstance(tClass);

        // Getting deserialize methods
        List<Pair<TypeChecker<?>, Method>> deserializeMethods = getDeserializeHandlers();

        // Going field by field
        for (Field field : fields) {
            // Checking deserialize availability
            if (isFieldDeserializable(field)) {
                // Getting annotation value
                String property = getFieldProperty(field);
                // Checking if deserialized string contains value and set field
                if (soapObject.hasProperty(property)) {
                    // A property missing from the response leaves the field at whatever value the
                    // no-argument constructor gave it.
                    field.set(instance, getObjectType(soapObject, deserializeMethods, field, property));
                }
            }
        }

        // Gets instance filled with data from deserialized string
        return instance;
    }


    /**
     * Serializes a complex {@link Class} type into a {@link SoapObject}, this method works
     * recursively when it finds fields that are not a primitive.<br><br>
     * To serialize a field you must specify the serialize is desirable using the
     * {@link SoapSerialize} annotation.
     *
     * @param soapObject The {@link SoapObject} the serialized fields are added to.
     * @param object     The object to serialize
     * @param tClass     The type of the object to be serialized
     * @param <T>        The type of the desired object to be serialized
     * @return The given {@link SoapObject} filled with the serialized fields.
     * @throws IllegalAccessException     If there is an error accessing the given {@link Class}
     * @throws NoSuchMethodException      If there is an error getting a serialize method
     * @throws InvocationTargetException  If there is an error calling a serialize method
     */
    public <T> SoapObject serialize(SoapObject soapObject, T object, Class<T> tClass)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Get class fields
        List<Field> fields = new ArrayList<>();
        fields = getAllNonStaticFields(fields, tClass);

        // Getting serialize methods
        List<Pair<TypeChecker<?>, Method>> serializeMethods = getSerializeHandlers();

        // Going field by field
        for (Field field : fields) {

            // Unannotated fields and fields holding null are skipped, so a null value never
            // reaches the handlers, several of which dereference their argument.
            if (isFieldSerializable(field, object)) {
                // Getting annotation value
                String property = getFieldProperty(field);
                /*
                    Sets soapObject value to SoapObject, if there is a string representation of
                    the field.
                 */
                soapObject.addProperty(property, getSoapObjectFromType(serializeMethods,
                        soapObject.getNamespace(), field, field.get(object), property));
            }
        }

        return soapObject;
    }

    private <T> List<Field> getAllNonStaticFields(List<Field> fields, Class<T> fieldType) {
        // Get all fields, including inherited fields
        fields.addAll(getNonStaticFields(fieldType));
        // Recursion stops before Object, so Object's members are never included.
        return hasSuperClass(fieldType) ? getAllNonStaticFields(fields, fieldType.getSuperclass()) : fields;
    }

    private <T> Boolean hasSuperClass(Class<T> fieldType) {
        // Get class super class
        Class<?> superClass = fieldType.getSuperclass();
        // Checking if class has super class
        return superClass != null && !superClass.getName().equals(Object.class.getName());
    }

    private <T> List<Field> getNonStaticFields(Class<T> fieldType) {
        List<Field> fields = new ArrayList<>();
        // Get all fields
        for (Field field : fieldType.getDeclaredFields()) {
            // Check if field is not static
            if (!isStatic(field)) {
                // Set field accessible
                field.setAccessible(true);
                // Add field in non-static fields List
                fields.add(field);
            }
        }
        // Return non-static fields
        return fields;
    }

    private Boolean isStatic(Field field) {
        // Check if field is static
        return Modifier.isStatic(field.getModifiers());
    }

    @SuppressWarnings("unchecked")
    private <T> T getInstance(Class<T> tClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        // Reloads the class by name and calls its public no-argument constructor, so every
        // deserialized type, nested ones included, must declare one or getConstructor throws
        // NoSuchMethodException.
        return (T) Class.forName(tClass.getName()).getConstructor().newInstance();
    }

    /**
     * The list is rebuilt through reflection on every call, including once per primitive
     * collection element.
     */
    private List<Pair<TypeChecker<?>, Method>> getDeserializeHandlers() throws NoSuchMethodException {
        List<Pair<TypeChecker<?>, Method>> deserializeHandlers = new ArrayList<>();
        deserializeHandlers.add(createPair(
                new TypeChecker<>(String.class),
                createMethodFromName("parseStringResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(int.class),
                createMethodFromName("parseIntResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(Long.class),
                createMethodFromName("parseLongResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(long.class),
                createMethodFromName("parseLongResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(double.class),
                createMethodFromName("parseDoubleResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(Date.class),
                createMethodFromName("parseDateResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(Boolean.class),
                createMethodFromName("parseBooleanResponse", String.class)));
        deserializeHandlers.add(createPair(
                new TypeChecker<>(Collection.class),
                createMethodFromName("parseCollectionResponse", String.class, SoapObject.class, Field.class)));

        return deserializeHandlers;
    }

    private Pair<TypeChecker<?>, Method> createPair(TypeChecker<?> typeChecker, Method method) {
        return new Pair<>(typeChecker, method);
    }

    /**
     * getMethod finds only public methods, which is why every parse and set handler below is
     * public; renaming or narrowing one makes building the handler list throw
     * NoSuchMethodException.
     */
    private Method createMethodFromName(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return SoapObjectMapper.class.getMethod(name, parameterTypes);
    }

    /**
     * A SoapEntity annotation on the class overrides the element name. Otherwise String and Long
     * use their primitive names and any other class uses its fully qualified name.
     */
    private <T> String getClassName(Class<T> fieldObjectClass) {
        String className = fieldObjectClass.getName();

        if (fieldObjectClass.getAnnotation(SoapEntity.class) != null) {
            className = Objects.requireNonNull(fieldObjectClass.getAnnotation(SoapEntity.class)).value();
        } else if (isPrimitive(fieldObjectClass)) {
            className = getPrimitiveName(fieldObjectClass);
        }

        return className;
    }

    /**
     * String and Long elements are parsed from their text. Any other element type must be a nested
     * SoapObject and is deserialized recursively.
     */
    private <T> T getComponentObject(SoapObject soapObject, int position, Class<T> fieldObjectClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        T component;

        if (isPrimitive(fieldObjectClass)) {
            component = getPrimitiveComponent(soapObject.getPropertyAsString(position), fieldObjectClass);
        } else {
            component = deserialize((SoapObject) soapObject.getProperty(position), fieldObjectClass);
        }
        return component;
    }

    private <T> T getPrimitiveComponent(String stringComponent, Class<T> fieldObjectClass)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        T component;
        // Getting object method
        Method method = getMethodFromType(getDeserializeHandlers(), fieldObjectClass);
        // Checking there is a suitable method to get object's value and set the field
        if (method != null) {
            // A handler that throws, such as Integer.parseInt on bad text, reaches the caller
            // wrapped in InvocationTargetException because the call is reflective.
            component = (T) method.invoke(this, stringComponent);
        } else {
            // With no matching handler the raw string is returned unconverted.
            component = (T) stringComponent;
        }
        return component;
    }

    private Boolean isFieldDeserializable(Field field) {
        return field.getAnnotation(SoapDeserialize.class) != null;
    }

    private String getFieldProperty(Field field) {
        if (field.getAnnotation(SoapField.class) != null) {
            return Objects.requireNonNull(field.getAnnotation(SoapField.class)).value();
        }
        return field.getName();
    }

    private Object getObjectType(SoapObject soapObject, List<Pair<TypeChecker<?>, Method>> deserializeMethods,
                                 Field field, String property)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        Method method = getMethodFromType(deserializeMethods, field.getType());
        return method != null ?
                invokeObjectMethod(method, soapObject, field, property) :
                deserializedComponent(soapObject, field, property);
    }

    /**
     * The first handler whose type accepts the class wins, so list order matters. A type with no
     * handler returns null and is handled as a nested object.
     */
    private <T> Method getMethodFromType(List<Pair<TypeChecker<?>, Method>> methods,
                                         Class<T> fieldObjectClass) {
        for (Pair<TypeChecker<?>, Method> pair : methods) {
            if (pair.first.check(fieldObjectClass)) {
                return pair.second;
            }
        }
        return null;
    }

    private Object invokeObjectMethod(Method method, SoapObject soapObject, Field field, String property)
            throws IllegalAccessException, InvocationTargetException {
        // Handlers are told apart by parameter count. The collection parser takes the property
        // name, the parent object and the field; every other parser takes the property value as a
        // string.
        return method.getParameterTypes().length > 1 ?
                method.invoke(this, property, soapObject, field) :
                method.invoke(this, soapObject.getPropertyAsString(property));
    }

    private <T> T deserializedComponent(SoapObject soapObject, Field field, String property)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        T component;

        Class<T> fieldObjectClass = getGenericType(field);
        // A non-primitive property without a handler must be a nested SoapObject in the response.
        component = deserialize(soapObject.getSoapObject(property), fieldObjectClass);

        return component;
    }

    private List<Pair<TypeChecker<?>, Method>> getSerializeHandlers() throws NoSuchMethodException {
        List<Pair<TypeChecker<?>, Method>> serializeHandlers = new ArrayList<>();
        serializeHandlers.add(createPair(
                new TypeChecker<>(String.class),
                createMethodFromName("setObjectToString", Object.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(int.class),
                createMethodFromName("setObjectToString", Object.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(Long.class),
                createMethodFromName("setLongToString", Long.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(long.class),
                createMethodFromName("setLongToString", Long.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(double.class),
                createMethodFromName("setDoubleToString", Double.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(Date.class),
                createMethodFromName("setDateToString", Date.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(Boolean.class),
                createMethodFromName("setObjectToString", Object.class)));
        serializeHandlers.add(createPair(
                new TypeChecker<>(Collection.class),
                createMethodFromName("setCollectionToString", Collection.class, SoapObject.class, Class.class)));

        return serializeHandlers;
    }

    private <T> Boolean isFieldSerializable(Field field, T object) throws IllegalAccessException {
        return field.getAnnotation(SoapSerialize.class) != null && field.get(object) != null;
    }

    private <T> Object getSoapObjectFromType(List<Pair<TypeChecker<?>, Method>> serializeMethods,
                                             String namespace, Field field, T object,
                                             String property)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<T> fieldObjectClass = getGenericType(field);

        Method method = getMethodFromType(serializeMethods, field.getType());
        // Handlers are chosen by the declared field type, while the element class comes from the
        // generic argument. The collection handler gets a fresh child SoapObject named after the
        // property.
        return method != null ?
                invokeObjectMethod(method, object, new SoapObject(namespace, property), fieldObjectClass) :
                serializedComponent(namespace, object, fieldObjectClass, property);
    }

    private <T> Object invokeObjectMethod(Method method, T object, SoapObject soapObject,
                                          Class<T> fieldObjectClass)
            throws IllegalAccessException, InvocationTargetException {
        // Only the collection serializer takes more than one parameter. The others receive just
        // the value.
        return method.getParameterTypes().length > 1 ?
                method.invoke(this, object, soapObject, fieldObjectClass) :
                method.invoke(this, object);
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> getGenericType(Field field) {
        Class<T> fieldObjectClass;

        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            fieldObjectClass = (Class<T>) pType.getActualTypeArguments()[0];
        } else {
            fieldObjectClass = (Class<T>) field.getType();
        }
        return fieldObjectClass;
    }


    private <T> SoapObject getComponentSoapObject(SoapObject soapObject, T component,
                                                  Class<T> fieldObjectClass)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (isPrimitive(fieldObjectClass)) {
            soapObject.addProperty(getPrimitiveName(fieldObjectClass), component);
        } else {
            String propertyName = getClassName(fieldObjectClass);
            // A nested element is wrapped in its own SoapObject whose name is the element's class
            // name and which shares the parent's namespace.
            soapObject.addProperty(propertyName, serialize(new SoapObject(
                    soapObject.getNamespace(), propertyName), component, fieldObjectClass));
        }

        return soapObject;
    }

    /**
     * Only String and Long are treated as leaf values inside collections.
     */
    private <T> boolean isPrimitive(Class<T> fieldObjectClass) {
        return fieldObjectClass.equals(String.class) || fieldObjectClass.equals(Long.class);
    }

    /**
     * Long maps to "long" so collection elements carry the primitive name. String stays "String".
     */
    private <T> String getPrimitiveName(Class<T> fieldObjectClass) {
        String primitiveName = fieldObjectClass.getSimpleName();

        if (fieldObjectClass.equals(Long.class)) {
            primitiveName = long.class.getSimpleName();
        }

        return primitiveName;
    }

    private <T> SoapObject serializedComponent(String namespace, T component,
                                               Class<T> fieldObjectClass, String property)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        SoapObject soapObject = new SoapObject(namespace, property);
        // A field type with no serializer is serialized recursively as a nested object named after
        // the property.
        soapObject = serialize(soapObject, component, fieldObjectClass);
        return soapObject;
    }

    public String parseStringResponse(String response) {
        // The service's textual "null" and the empty "anyType{}" marker both become a Java null.
        return response != null && !response.equals(STRING_NULL) && !response.equals(STRING_ANY_TYPE) ?
                response : null;
    }

    public int parseIntResponse(String response) {
        return Integer.parseInt(response);
    }

    public long parseLongResponse(String response) {
        return Long.parseLong(response);
    }

    public double parseDoubleResponse(String response) {
        return Double.parseDouble(response);
    }

    public Date parseDateResponse(String response) throws ParseException {
        // Parsing and formatting share AppUtils.dateTimeFormat, so dates round-trip in one format.
        // A parse failure throws ParseException, which reaches the caller wrapped in
        // InvocationTargetException.
        return AppUtils.dateTimeFormat.parse(response);
    }

    public Boolean parseBooleanResponse(String response) {
        return Boolean.parseBoolean(response);
    }

    /**
     * Yields an empty list, never null, when the element class is null or when the wrapper lacks a
     * child named after the element class. Once one such child exists, every child is read by
     * index whatever its name. For example, a wrapper with three "String" children gives a
     * three-element list.
     */
    public <T> List<T> parseCollectionResponse(String property, SoapObject soapObject, Field field)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        SoapObject componentSoapObject = soapObject.getSoapObject(property);

        List<T> component = new ArrayList<>();
        Class<T> fieldObjectClass = getGenericType(field);

        if (fieldObjectClass != null
                && componentSoapObject.hasProperty(getClassName(fieldObjectClass))) {
            // Getting all components of the collection property
            for (int i = 0; i < componentSoapObject.getPropertyCount(); i++) {
                component.add(getComponentObject(componentSoapObject, i, fieldObjectClass));
            }
        }
        return component;
    }

    public String setObjectToString(Object object) {
        return object.toString();
    }

    public String setLongToString(Long object) {
        return Long.toString(object);
    }

    public String setDoubleToString(Double object) {
        return Double.toString(object);
    }

    public String setDateToString(Date object) {
        return AppUtils.dateTimeFormat.format(object);
    }

    public <T> SoapObject setCollectionToString(Collection<T> object,
                                                SoapObject soapObject,
                                                Class<T> fieldObjectClass)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Adding every component of the collection
        for (T component : object) {
            // Every element is added to the same SoapObject, one child per element, in iteration
            // order.
            soapObject = getComponentSoapObject(soapObject, component, fieldObjectClass);
        }

        return soapObject;
    }

    private static class TypeChecker<T> {
        final Class<T> typeParameterClass;

        public TypeChecker(Class<T> typeParameterClass) {
            this.typeParameterClass = typeParameterClass;
        }

        /**
         * Uses assignability rather than equality, so the Collection entry also matches List,
         * ArrayList or Set fields. The primitive entries match only the primitive itself:
         * int.class does not accept Integer.class.
         */
        public Boolean check(Class<?> tpClass) {
            return typeParameterClass.isAssignableFrom(tpClass);
        }
    }
}

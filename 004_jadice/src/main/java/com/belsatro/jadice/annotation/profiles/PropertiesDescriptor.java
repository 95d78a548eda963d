package com.belsatro.jadice.annotation.profiles;

import com.belsatro.jadice.document.util.PropertiesProvider;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.w3c.dom.Element;

/**
 * Descriptor used to transport user properties into and out of a jadice
 * portfolio, respectively a
 * {@link com.belsatro.jadice.document.util.PropertiesProvider}.
 */
@XmlRootElement(name = "properties")
@XmlSeeAlso( {
        PropertiesDescriptor.TimestampValue.class,
        PropertiesDescriptor.BooleanValue.class,
        PropertiesDescriptor.DoubleValue.class,
        PropertiesDescriptor.FloatValue.class,
        PropertiesDescriptor.DecimalValue.class,
        PropertiesDescriptor.IntegerValue.class,
        PropertiesDescriptor.IntValue.class,
        PropertiesDescriptor.LongValue.class,
        PropertiesDescriptor.ShortValue.class,
        PropertiesDescriptor.ByteValue.class,
        PropertiesDescriptor.StringValue.class,
        PropertiesDescriptor.CollectionValue.class,
        PropertiesDescriptor.CollectionValue.ListValue.class,
        PropertiesDescriptor.CollectionValue.SetValue.class,
        PropertiesDescriptor.MapValue.class
})
public class PropertiesDescriptor {

	private static final Logger LOGGER = LoggerFactory
	        .getLogger(PropertiesDescriptor.class);

	@XmlTransient
	public static abstract class Value<V> {

		@XmlTransient
		public abstract V getV();

		protected V value;
	}

	@XmlTransient
	public static abstract class JavaTypedValue<V> extends Value<V> {

		public JavaTypedValue() {
			//empty constructor for JAXB
		}

		public JavaTypedValue(Object value) {
			setJavaTypeName(value.getClass().getName());
		}

		@XmlAttribute(name = "java-type", namespace =
		        "http://xml.vendor.example/ns/jadice/portfolio/1.0")
		public String getJavaTypeName() {
			return javaTypeName;
		}

		public void setJavaTypeName(String javaType) {
			this.javaTypeName = javaType;
		}

		private String javaTypeName;

	}

	@XmlRootElement(name = "timestamp")
	public static class TimestampValue extends Value<Date> {

		@Override
		@XmlValue
		public Date getV() {
			return value;
		}

		public Value<Date> setV(Date date) {
			value = date;
			return this;
		}
	}

	@XmlRootElement(name = "boolean")
	public static class BooleanValue extends Value<Boolean> {

		@Override
		@XmlValue
		public Boolean getV() {
			return value;
		}

		public Value<Boolean> setV(Boolean boolean1) {
			value = boolean1;
			return this;
		}
	}

	@XmlRootElement(name = "double")
	public static class DoubleValue extends Value<Double> {

		@Override
		@XmlValue
		public Double getV() {
			return value;
		}

		public Value<Double> setV(Double double1) {
			value = double1;
			return this;
		}

	}

	@XmlRootElement(name = "float")
	public static class FloatValue extends Value<Float> {

		@Override
		@XmlValue
		public Float getV() {
			return value;
		}

		public Value<Float> setV(Float float1) {
			value = float1;
			return this;
		}

	}

	@XmlRootElement(name = "decimal")
	public static class DecimalValue extends Value<BigDecimal> {

		@Override
		@XmlValue
		public BigDecimal getV() {
			return value;
		}

		public Value<BigDecimal> setV(BigDecimal decimal) {
			value = decimal;
			return this;
		}

	}

	@XmlRootElement(name = "integer")
	public static class IntegerValue extends Value<BigInteger> {

		@Override
		@XmlValue
		public BigInteger getV() {
			return value;
		}

		public Value<BigInteger> setV(BigInteger int1) {
			value = int1;
			return this;
		}

	}

	@XmlRootElement(name = "int")
	public static class IntValue extends Value<Integer> {

		@Override
		@XmlValue
		public Integer getV() {
			return value;
		}

		public Value<Integer> setV(Integer int1) {
			value = int1;
			return this;
		}

	}

	@XmlRootElement(name = "long")
	public static class LongValue extends Value<Long> {

		@Override
		@XmlValue
		public Long getV() {
			return value;
		}

		public Value<Long> setV(Long long1) {
			value = long1;
			return this;
		}

	}

	@XmlRootElement(name = "short")
	public static class ShortValue extends Value<Short> {

		@Override
		@XmlValue
		public Short getV() {
			return value;
		}

		public Value<Short> setV(Short short1) {
			value = short1;
			return this;
		}

	}

	@XmlRootElement(name = "byte")
	public static class ByteValue extends Value<Byte> {

		@Override
		@XmlValue
		public Byte getV() {
			return value;
		}

		public Value<Byte> setV(Byte byte1) {
			value = byte1;
			return this;
		}

	}

	@XmlRootElement(name = "string")
	public static class StringValue extends Value<String> {

		@Override
		@XmlValue
		public String getV() {
			return value;
		}

		public Value<String> setV(String str) {
			value = str;
			return this;
		}

	}

	@XmlType(namespace = "http://xml.vendor.example/ns/open-portfolio/1.0")
	public static class ValueElement {

		protected Value<?> value;

		protected Element element;

		public ValueElement() {
		}

		public ValueElement(Value<?> value) {
			super();
			this.value = value;
		}

		public ValueElement(Object e) {
			super();
			this.value = wrapValue(e);
		}

		@XmlElements( {
		        @XmlElement(name = "timestamp", type = TimestampValue.class),
		        @XmlElement(name = "boolean", type = BooleanValue.class),
		        @XmlElement(name = "double", type = DoubleValue.class),
		        @XmlElement(name = "float", type = FloatValue.class),
		        @XmlElement(name = "decimal", type = DecimalValue.class),
		        @XmlElement(name = "integer", type = IntegerValue.class),
		        @XmlElement(name = "int", type = IntValue.class),
		        @XmlElement(name = "long", type = LongValue.class),
		        @XmlElement(name = "short", type = ShortValue.class),
		        @XmlElement(name = "byte", type = ByteValue.class),
		        @XmlElement(name = "string", type = StringValue.class),
		        @XmlElement(name = "collection", type = CollectionValue.class),
		        @XmlElement(name = "set", type = CollectionValue.SetValue.class),
		        @XmlElement(name = "list", type = CollectionValue.ListValue.class),
		        @XmlElement(name = "map", type = MapValue.class) })
		public Value<?> getValue() {
			return value;
		}

		public void setValue(Value<?> value) {
			this.value = value;
		}

		@XmlAnyElement
		public Element getElement() {
			return element;
		}

		public void setElement(Element element) {
			this.element = element;
		}

		protected Object unwrapValue() {
			// Extract contained value...
			final Object v;
			if (null != value) {
				v = value.getV();
			} else if (null != element) {
				// Here we will use the element directly
				v = element;
			} else {
				v = null;
			}
			return v;
		}

	}

	@SuppressWarnings("boxing")
	@XmlRootElement(name = "collection")
	public static class CollectionValue<C extends Collection<Object>> extends
	        JavaTypedValue<C> {

		@XmlRootElement(name = "list")
		public static class ListValue<C extends List<Object>> extends
		        CollectionValue<C> {

			public ListValue() {
				// empty Constructor for JAXB
			}

			public ListValue(C value) {
				super(value);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected C createDefaultCollection() {
				return (C) new ArrayList<Object>();
			}

		}

		@XmlRootElement(name = "set")
		public static class SetValue<C extends Set<Object>> extends
		        CollectionValue<C> {

			public SetValue() {
				// empty Constructor for JAXB
			}

			public SetValue(C value) {
				super(value);
			}

		}

		public CollectionValue() {
			// for JAXB
		}

		public CollectionValue(C value) {
			super(value);
			this.value = value;
		}

		@XmlElement(name = "element")
		public ValueElement[] getElements() {

			if (null == value) {
				return null;
			}

			ValueElement[] result = new ValueElement[value.size()];
			Iterator<Object> i = value.iterator();
			for (int j = 0; j < result.length; j++) {
				result[j] = new ValueElement(i.next());
			}
			return result;
		}

		public void setElements(ValueElement[] elements) {

			initCollection();

			// Add elements.
			for (ValueElement element : elements) {
				value.add(element.unwrapValue());
			}
		}

		/**
		 * initializes the <code>value</code> field to the type corresponding
		 * with the <code>javaTypeName</code> field. If no <code>javaTypeName
		 * </code> was provided, or no constructor can be retrieved using the
		 * name, the default collection will be used.
		 */
		protected void initCollection() {
			if (null != getJavaTypeName()) {
				try {
					@SuppressWarnings("unchecked")
					C c =
					        (C) Class.forName(getJavaTypeName())
					                .getConstructor().newInstance();
					value = c;
				} catch (ClassNotFoundException exception) {
					LOGGER.error("Collection type "
					        + getJavaTypeName()
					        + " not found. Falling back to default implementation");
				} catch (NoSuchMethodException e) {
					LOGGER.error("Collection type "
					        + getJavaTypeName()
					        + " has no default constructor. Falling back to default implementation");
				} catch (Exception ex) {
					LOGGER.error("Collection type "
					        + getJavaTypeName()
					        + " cannot be instantiated. Falling back to default implementation: "
					        + ex.getMessage());
				}
			}
			if (null == value) {
				value = createDefaultCollection();
			}
		}

		/**
		 * This method is overridden by specific subclasses to provide a
		 * suitable default collection (e.g. the {@link ListValue} creates an
		 * instance of {@link ArrayList}). The CollectionValue itself creates
		 * an instance of {@link ArrayList}.
		 * 
		 * @return a default instance for the collection type.
		 */
		@SuppressWarnings("unchecked")
		protected C createDefaultCollection() {
			return (C) new ArrayList<Object>();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public static Value<Collection<?>> wrap(Collection<?> actualValue) {
			if (actualValue instanceof List) {
				return new ListValue(
				        (List<Object>) actualValue);
			} else if (actualValue instanceof Set) {
				return new SetValue(
				        (Set<Object>) actualValue);
			} else {
				return new CollectionValue(
				        (Collection<Object>) actualValue);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public C getV() {
			return value;
		}

	}

	@XmlRootElement(name = "map")
	public static class MapValue extends JavaTypedValue<Map<Object, Object>> {

		@XmlType
		public static class Entry {

			public Entry() {
			}

			public Entry(ValueElement key, ValueElement value) {
				super();
				this.key = key;
				this.value = value;
			}

			@XmlElement(name = "key")
			public ValueElement key;

			@XmlElement(name = "value")
			public ValueElement value;

		}

		public MapValue() {
			// Empty Constructor for JAXB
		}

		public MapValue(Map<Object, Object> object) {
			super(object);
			this.value = object;
		}

		@XmlElement(name = "entry")
		public List<Entry> getEntries() {

			if (null == value) {
				return new ArrayList<Entry>();
			}

			List<Entry> result = new ArrayList<Entry>(value.size());
			for (Map.Entry<Object, Object> e : value.entrySet()) {
				result.add(new Entry(new ValueElement(e.getKey()),
						new ValueElement(e.getValue())));
			}

			return result;
		}

		public void setEntries(List<Entry> entries) {
			value = new HashMap<Object, Object>();
			for (Entry entry : entries) {
				// Add elements.
				value.put(entry.key.unwrapValue(), entry.value.unwrapValue());
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public Map<Object, Object> getV() {
			return value;
		}

	}

	private List<Property> properties;

	private static final OutputStream devNull = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			// Nothing
		}
	};

	static Value<?> wrapValue(Object o) {
		if (null == o) {
			return null;
		} else if (o instanceof String) {
			return new StringValue().setV((String) o);
		} else if (o instanceof Boolean) {
			return new BooleanValue()
			        .setV((Boolean) o);
		} else if (o instanceof Date) {
			return new TimestampValue()
			        .setV((Date) o);
		} else if (o instanceof Calendar) {
			return new TimestampValue()
			        .setV(((Calendar) o).getTime());
		} else if (o instanceof Number) {
			if (o instanceof Integer) {
				return new IntValue()
				        .setV((Integer) o);
			} else if (o instanceof Long) {
				return new LongValue()
				        .setV((Long) o);
			} else if (o instanceof Short) {
				return new ShortValue()
				        .setV((Short) o);
			} else if (o instanceof Byte) {
				return new ByteValue()
				        .setV((Byte) o);
			} else if (o instanceof Float) {
				return new FloatValue()
				        .setV((Float) o);
			} else if (o instanceof Double) {
				return new DoubleValue()
				        .setV((Double) o);
			} else if (o instanceof BigInteger) {
				return new IntegerValue()
				        .setV((BigInteger) o);
			} else if (o instanceof BigDecimal) {
				return new DecimalValue()
				        .setV((BigDecimal) o);
			}
		} else if (o instanceof Collection) {
			return CollectionValue.wrap((Collection<?>) o);
		} else if (o instanceof Map) {
			@SuppressWarnings("unchecked")
			Value<?> mapValue = new MapValue((Map<Object, Object>) o);
			return mapValue;
		}

		return new StringValue()
		        .setV("[Value of type " + o.getClass().getName()
		                + " cannot be marshaled to XML: " + o + "]");
	}

	@XmlType(namespace = "http://xml.vendor.example/ns/open-portfolio/1.0")
	public static class Property extends ValueElement {

		public Property() {
			// for JAXB
		}

		public Property(String key, Object value) {
			super(value);
			this.name = key;
		}

		@XmlAttribute
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		private String name;

		public void mergeInto(Map<String, Object> m) {
			m.put(name, unwrapValue());
		}
	}

	/**
	 * Default constructor for the descriptor, used by JAXB.
	 */
	public PropertiesDescriptor() {
		// for JAXB
	}

	/**
	 * Merges the user properties contained within this descriptor into the
	 * given instance of a
	 * {@link com.belsatro.jadice.document.util.PropertiesProvider}.
	 */
	public void mergeInto(PropertiesProvider pp) {
		if ((null != getProperties()) && (null != pp)) {
			Map<String, Object> m = pp.getProperties();
			for (Property p : properties) {
				p.mergeInto(m);
			}
		}
	}

	public PropertiesDescriptor(PropertiesProvider pp) {
		properties = new ArrayList<Property>(pp.getProperties().size());
		for (Map.Entry<String, Object> e : pp.getProperties().entrySet()) {
			properties.add(new Property(e.getKey(), e.getValue()));
		}
	}

	/**
	 * Writes a map of user properties, removing entries whose values cannot
	 * be serialized.
	 */
	public void writeExternal(ObjectOutput objectOutput) throws IOException {
		@SuppressWarnings("unchecked")
		final Map<String, Object> m = new HashMap<>();

		m.remove(null);

		final Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
		while (it.hasNext()) {
			final Map.Entry<String, Object> e = it.next();
			if (!(e.getValue() instanceof Serializable)) {
				LOGGER.warn("Skipping non-serializable value for user-property with key "
				        + e.getKey());
				it.remove();
				continue;
			} else if (!checkIsSerializable(e.getValue())) {
				LOGGER.warn("Skipping value with nested non-serializable property for user-property with key "
				        + e.getKey());
				it.remove();
				continue;
			}
		}
		objectOutput.writeObject(m);
	}

	private static boolean checkIsSerializable(Object v) {
		try {
			new ObjectOutputStream(devNull).writeObject(v);
			return true;
		} catch (NotSerializableException e) {
			return false;
		} catch (IOException e) {
			// Any other failure counts as "value not serializable"
			return false;
		}
	}

	/**
	 * Returns a list of known properties.
	 * 
	 * @return the properties
	 */
	@XmlElement(name = "property")
	public List<Property> getProperties() {
		return properties;
	}

	/**
	 * Sets the list of known properties.
	 * 
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(List<Property> properties) {
		this.properties = properties;
	}

}

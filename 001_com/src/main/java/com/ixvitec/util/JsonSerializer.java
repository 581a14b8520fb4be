package com.ixvitec.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;
import com.ixvitec.ws.WebServiceResult;

import java.awt.Color;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import java.util.Base64;

/**
 * A helper class for encoding an object into JSON and then encoding that JSON as a base64 string, and visa versa.
 * 
 */
public class JsonSerializer
{
	// -------------------------------------------------------------------------------------------------
	// Static/Constants
	// -------------------------------------------------------------------------------------------------

	private static boolean detailedLog = System.getProperty("DLG") != null ? true : false;

	public static boolean isDetailedLog()
	{
		return detailedLog;
	}

	public static void setDetailedLog(boolean detailedLog)
	{
		JsonSerializer.detailedLog = detailedLog;
	}

	/**
	 * Log.getLogger() names the logger after its caller, so this logger is named after
	 * JsonSerializer.
	 */
	private static Logger logger = Log.getLogger();

	/**
	 * Omits null fields. The reverse decoders use this instance too, where the null setting has no
	 * effect.
	 */
	private static Gson gson;
	/**
	 * Writes null fields as explicit JSON nulls. It is the default for toJSON(Object) and for the
	 * Base64 encode helpers.
	 */
	private static Gson gsonSerializeNulls;

	// -------------------------------------------------------------------------------------------------
	// Static Initialization
	// -------------------------------------------------------------------------------------------------

	static
	{
		// Both instances share the @Exclude strategy and the Color adapter, so their output
		// differs only in how nulls are written.
		gson = new GsonBuilder().setExclusionStrategies(new MyExclusionStrategy()).registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).create();
		gsonSerializeNulls = new GsonBuilder().setExclusionStrategies(new MyExclusionStrategy()).serializeNulls().registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).create();
	}

	// -------------------------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------------------------

	/**
	 * Serializes a Color as a hex string and reads it back from hex or comma separated component values.
	 */
	public static class ColorChangeTypeAdapter implements com.google.gson.JsonSerializer<Color>, JsonDeserializer<Color>
	{
		@Override
		public JsonElement serialize(Color src, java.lang.reflect.Type srcType, JsonSerializationContext context)
		{
			// getRGB() carries alpha in the top byte. For example, opaque red (255,0,0,255) gives
			// 0xFFFF0000, which is written as "#FFFF0000" and is read back by the 8-digit branch
			// of deserialize.
			return new JsonPrimitive(String.format("#%08X", src.getRGB()));
		}

		@Override
		public Color deserialize(JsonElement json, java.lang.reflect.Type type, JsonDeserializationContext context) throws JsonParseException
		{
			try
			{
				String colorString = json.getAsString();

				// replace() strips every occurrence, not only a prefix, so "#FF0000" and
				// "0xFF0000" both reach the hex parse as "FF0000".
				colorString = colorString.replace("#", "");
				colorString = colorString.replace("0x", "");

				// try to parse as r,g,b or r,g,b,a component values (optionally in parentheses)
				final Pattern p = Pattern.compile("\\(?(\\s*(\\d+)\\s*,\\s*)?(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)?", Pattern.CASE_INSENSITIVE);
				Matcher matcher = p.matcher(colorString);
				// The component form needs commas, so plain hex input never matches here and falls
				// through to the hex branches.
				if (matcher.matches())
				{
					int r;
					int g;
					int b;
					int a;
					// With three numbers the optional leading group is empty and r,g,b sit in
					// groups 3-5. With four numbers, group 2 is r and group 5 is alpha, e.g. "(10,
					// 20, 30, 128)".
					if (matcher.group(1) == null && matcher.group(2) == null)
					{
						// parse as rgb (no alpha)
						r = Integer.parseInt(matcher.group(3));
						g = Integer.parseInt(matcher.group(4));
						b = Integer.parseInt(matcher.group(5));
						return new Color(r, g, b);
					}
					else
					{
						// parse as rgba (w/ alpha)
						r = Integer.parseInt(matcher.group(2));
						g = Integer.parseInt(matcher.group(3));
						b = Integer.parseInt(matcher.group(4));
						a = Integer.parseInt(matcher.group(5));
						return new Color(r, g, b, a);
					}
				}
				else if (colorString.length() == 8)
				{
					// Assume 8-digit hex color with MSB as alpha each two hex-letters represent a number between 0-255
					int a = Integer.parseInt(colorString.substring(0, 2), 16);
					// Read as AARRGGBB, e.g. "80FF0000" gives a=128, r=255, g=0, b=0.
					int r = Integer.parseInt(colorString.substring(2, 4), 16);
					int g = Integer.parseInt(colorString.substring(4, 6), 16);
					int b = Integer.parseInt(colorString.substring(6, 8), 16);
					return new Color(r, g, b, a);
				}
				else
				{
					// try to parse as a hex RGB value (alpha is ignored)
					int rgb = (int) Long.parseLong(colorString, 16);
					// Long.parseLong plus the cast keeps the low 32 bits, and Color(int) uses only
					// the low 24 and forces alpha to 255, e.g. "FF8000" gives (255,128,0).
					return new Color(rgb);
				}
			}
			catch (Exception e)
			{
				// Any failure, including a component outside 0-255 rejected by Color, yields a
				// null Color instead of aborting the whole parse.
				logger.error("Error parsing Color value from JSON : " + json.getAsString());
			}

			return null;
		}

		@Override
		public String toString()
		{
			return ColorChangeTypeAdapter.class.getSimpleName();
		}
	}

	/**
	 * Encodes the passed in object into a pretty printed JSON string.
	 * 
	 * @param obj
	 *            The object to encode.
	 * @return A JSON string.
	 */
	public static String toJSONPrettyPrint(Object obj)
	{
		// Builds a fresh Gson on every call. This variant writes nulls.
		return toJSONInternal(obj, new GsonBuilder().setExclusionStrategies(new MyExclusionStrategy()).serializeNulls().registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).setPrettyPrinting().create());
	}

	public static String toJSONPrettyPrintSkipNulls(Object obj)
	{
		// Same as toJSONPrettyPrint but omits null fields.
		return toJSONInternal(obj, new GsonBuilder().setExclusionStrategies(new MyExclusionStrategy()).registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).setPrettyPrinting().create());
	}

	/**
	 * Same as previous method, but used if the object being serialized is a List or other genericized type.
	 * 
	 * @param obj
	 *            The object to encode
	 * @param type
	 *            The type of the object being passed in.
	 * @return A GSON-encoded version of this object based on the fields.
	 */
	public static String toJSONPrettyPrint(Object obj, java.lang.reflect.Type type)
	{
		// The explicit type lets Gson see element types that erasure hides, e.g. a List<Foo>.
		GsonBuilder gsonBuilder = new GsonBuilder().setExclusionStrategies(new MyExclusionStrategy()).serializeNulls().registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).setPrettyPrinting();

		return toJSONInternal(obj, type, gsonBuilder.create());
	}

	/**
	 * Encodes the passed in object into a JSON string.
	 * 
	 * @param obj
	 *            The object to encode.
	 * @return A JSON string.
	 */
	public static String toJSON(Object obj)
	{
		return toJSONInternal(obj, gsonSerializeNulls);
	}

	public static String toJSON(Object obj, boolean serializeNulls)
	{
		return toJSONInternal(obj, serializeNulls ? gsonSerializeNulls : gson);
	}

	/**
	 * Same as previous method, but used if the object being serialized is a List or other genericized type.
	 * 
	 * @param obj
	 *            The object to encode
	 * @param type
	 *            The type of the object being passed in.
	 * @return A GSON-encoded version of this object based on the fields.
	 */
	public static String toJSON(Object obj, java.lang.reflect.Type type)
	{
		// Unlike toJSON(Object), this overload omits null fields.
		return toJSONInternal(obj, type, gson);
	}

	/**
	 * Attempts to encode the passed in object as a JSON string.
	 * 
	 * @param obj
	 *            The object to encode
	 * @return A String, containing the JSON version of the object or null if an exception occurs.
	 */
	private static String toJSONInternal(Object obj, Gson gson)
	{
		try
		{
			// A null obj gives the string "null", not an exception.
			String strJson = gson.toJson(obj);
			return strJson;
		}
		catch (final Exception e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while encoding object of class '%s' to JSON!", obj.getClass().getName());
				logger.error(msg, e);
			}
			else
			{
				// Without detailed logging only the exception text is logged, with no class name
				// or stack trace.
				logger.error(e);
			}
		}

		// null signals failure, distinct from the string "null" written for a null object.
		return null;
	}

	private static String toJSONInternal(Object obj, Type type, Gson gson)
	{
		try
		{
			String strJson = gson.toJson(obj, type);
			return strJson;
		}
		catch (final Exception e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while encoding object of class '%s' to JSON!", obj.getClass().getName());
				logger.error(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}

		return null;
	}

	/**
	 * Decodes a JSON-encoded string into an object of the specified class.
	 * 
	 * @param jsonString
	 *            The JSON-encoded string to be decoded.
	 * @param cls
	 *            The class of the object to be decoded.
	 * @return An instance of the specified class initialized from the JSON string or null if an exception occurs.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJSON(String jsonString, Class<?> cls)
	{
		Object returned = null;

		try
		{
			// Gson returns null for null or empty input without throwing.
			returned = gson.fromJson(jsonString, cls);

			// The cast to T is unchecked, so a type mismatch surfaces as ClassCastException at the
			// caller's assignment, outside this try.
			return (T) returned;
		}
		catch (final Exception e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while decoding class '%s' from this string:\n'%s'\n", cls.getName(), jsonString);
				logger.fatal(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJSON(String jsonString, Class<?> cls, Class<?>... enumsToSetToNullIfInvalid)
	{
		Object returned = null;

		try
		{
			// Built per call because the registered enum adapters depend on the arguments. With no
			// enums listed it decodes like fromJSON(String, Class).
			GsonBuilder gsonBuilder = new GsonBuilder();
			gsonBuilder.setExclusionStrategies(new MyExclusionStrategy()).registerTypeAdapter(Color.class, new ColorChangeTypeAdapter()).enableComplexMapKeySerialization().serializeNulls();
			for (Class<?> anEnum : enumsToSetToNullIfInvalid)
			{
				// Registered for the exact enum class only, so an unknown constant name decodes to
				// null instead of failing the whole parse.
				gsonBuilder.registerTypeAdapter(anEnum, new EnumSafeChangeTypeAdapter());
			}

			Gson gson = gsonBuilder.create();

			returned = gson.fromJson(jsonString, cls);
			return (T) returned;
		}
		catch (final Exception e)
		{
			if (detailedLog)
			{
				String msg = String.format("Exception while decoding class '%s' from this string:\n'%s'\n", cls.getName(), jsonString);
				logger.fatal(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}
		return null;
	}

	/**
	 * Creates a Map of string-string from a JSON string.
	 * 
	 * @param jsonString
	 *            The JSON-encoded string to be decoded.
	 * @return An instance of a Map of string-string initialized with values from the JSON string or null if an exception occurs.
	 */
	public static Map<String, String> fromJSON(String jsonString)
	{
		// The anonymous subclass captures Map<String, String> so the generic value type survives
		// erasure.
		java.lang.reflect.Type type = new TypeToken<Map<String, String>>()
		{
		}.getType();

		return fromJSON(jsonString, type);
	}

	/**
	 * Same as previous method except used when type is a generic type like an ArrayList.
	 * 
	 * @param jsonString
	 *            The JSON-encoded string to be decoded.
	 * @param type
	 *            The type of the object represented by the JSON string.
	 * @return An instance of an the specified generic type initialized from the JSON string or null if an exception occurs.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T fromJSON(String jsonString, java.lang.reflect.Type type)
	{
		Object returned = null;

		try
		{
			returned = gson.fromJson(jsonString, type);
			return (T) returned;
		}
		catch (final Exception e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while decoding class '%s' from this string:\n'%s'\n", type.getTypeName(), jsonString);
				logger.fatal(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}

		return null;
	}

	/**
	 * Base64 text is decoded to UTF-8 JSON and then to an object. Any failure along the way
	 * returns null. A null outerLogger falls back to this class's logger.
	 */
	public static <T> T decodeParam(String jsonStringBase64, Class<?> cls, Logger outerLogger, String fnNameForLogMessages, boolean infoLogLevel)
	{
		if (outerLogger == null)
		{
			outerLogger = logger;
		}

		// Line breaks in the Base64 text are escaped so the value stays on one log line.
		if (detailedLog)
			outerLogger.debug(String.format("%s param Base64: %s", fnNameForLogMessages, jsonStringBase64.replace("\n", "\\n").replace("\r", "{\\r}")));

		String jsonString = decodeBase64String(jsonStringBase64);

		if (detailedLog)
		{
			if (infoLogLevel)
			{
				outerLogger.info(String.format("%s param JSON: %s", fnNameForLogMessages, jsonString));
			}
			else
			{
				outerLogger.debug(String.format("%s param JSON: %s", fnNameForLogMessages, jsonString));
			}
		}

		return fromJSON(jsonString, cls);
	}

	/**
	 * Reverse of decodeParam: object to JSON with nulls written, then UTF-8 bytes to Base64.
	 */
	public static String encodeParam(Object obj, Logger outerLogger, String fnNameForLogMessages, boolean infoLogLevel)
	{
		if (outerLogger == null)
		{
			outerLogger = logger;
		}

		// convert to string
		String toJSON = JsonSerializer.toJSON(obj);
		if (detailedLog)
		{
			if (infoLogLevel)
			{
				outerLogger.info(String.format("%s param JSON: %s", fnNameForLogMessages, toJSON));
			}
			else
			{
				outerLogger.debug(String.format("%s param JSON: %s", fnNameForLogMessages, toJSON));
			}
		}

		// send base64 props
		String toJSONBase64 = encodeBase64String(toJSON);
		if (detailedLog)
		{
			outerLogger.debug(String.format("%s param Base64: %s", fnNameForLogMessages, toJSONBase64.replace("\n", "\\n").replace("\r", "{\\r}")));
		}

		return toJSONBase64;
	}

	/**
	 * Same encoding as encodeParam. An unsuccessful WebServiceResult is logged at error level
	 * whether or not detailed logging is on; only the message detail changes.
	 */
	public static String encodeReturnValue(Object value, Logger outerLogger, String fnNameForLogMessages, boolean infoLogLevel)
	{
		if (outerLogger == null)
		{
			outerLogger = logger;
		}

		// convert to string
		String jsonString = JsonSerializer.toJSON(value);
		if (detailedLog)
		{
			if (infoLogLevel)
			{
				outerLogger.info(String.format("%s return JSON: %s", fnNameForLogMessages, jsonString));
			}
			else
			{
				outerLogger.debug(String.format("%s return JSON: %s", fnNameForLogMessages, jsonString));
			}
		}

		// send base64 props
		String base64String = encodeBase64String(jsonString);
		if (detailedLog)
		{
			outerLogger.debug(String.format("%s return Base64: %s", fnNameForLogMessages, base64String.replace("\n", "\\n").replace("\r", "{\\r}")));
		}

		// output failure reason
		if (value instanceof WebServiceResult)
		{
			WebServiceResult wsr = (WebServiceResult) value;
			// if not successful
			if (wsr.isSuccess() == false)
			{
				if (detailedLog)
				{
					outerLogger.error(String.format("***** FAILURE! : %s : %s", fnNameForLogMessages, wsr.getFailureReason()));
				}
				else
				{
					outerLogger.error(String.format("***** FAILURE! : %s", wsr.getFailureReason()));
				}
			}
		}

		return base64String;
	}

	/**
	 * Mirror of encodeReturnValue for the receiving side.
	 */
	public static <T> T decodeReturnValue(String resultStringBase64Encoded, Class<?> cls, Logger outerLogger, String logString, boolean infoLogLevel)
	{
		if (outerLogger == null)
		{
			outerLogger = logger;
		}

		if (detailedLog)
			outerLogger.debug(String.format("%s Base64: %s", logString, resultStringBase64Encoded.replace("\n", "\\n").replace("\r", "{\\r}")));

		String jsonString = decodeBase64String(resultStringBase64Encoded);

		if (detailedLog)
		{
			if (infoLogLevel)
			{
				outerLogger.info(String.format("%s JSON: %s", logString, jsonString));
			}
			else
			{
				outerLogger.debug(String.format("%s JSON: %s", logString, jsonString));
			}
		}

		return fromJSON(jsonString, cls);
	}

	// encode
	static String encodeBase64String(String jsonString)
	{
		String jsonStringBase64;

		try
		{
			// UTF-8 must match the charset used by decodeBase64String. Java always provides it, so
			// the catch is not expected to run.
			jsonStringBase64 = Base64.getMimeEncoder().encodeToString(jsonString.getBytes("UTF-8"));
			return jsonStringBase64;
		}
		catch (final UnsupportedEncodingException e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while encoding string to BASE64!:\n %s", jsonString);

				logger.error(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}

		return null;
	}

	public static String decodeBase64String(String jsonStringBase64)
	{
		String jsonString = null;
		byte[] bytes;

		try
		{
			// Malformed Base64 raises IllegalArgumentException, which is logged, and null is returned.
			bytes = Base64.getMimeDecoder().decode(jsonStringBase64);
			jsonString = new String(bytes, "UTF-8");
			return jsonString;
		}
		catch (final IOException | IllegalArgumentException e)
		{
			String msg;

			if (detailedLog)
			{
				msg = String.format("Exception while decoding BASE64 string:\n'%s'\n", jsonStringBase64.replace("\n", "\\n").replace("\r", "{\\r}"));

				logger.error(msg, e);
			}
			else
			{
				logger.error(e);
			}
		}

		return null;
	}

	// -------------------------------------------------------------------------------------------------
	// Inner Classes
	// -------------------------------------------------------------------------------------------------

	/**
	 * Annotation used to exclude fields from JSON serialization.
	 * 
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface Exclude
	{
	}

	/**
	 * Gson exclusion strategy that excludes fields with the @Exclude annotation.
	 * 
	 */
	private static class MyExclusionStrategy implements ExclusionStrategy
	{
		@Override
		public boolean shouldSkipClass(Class<?> clazz)
		{
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f)
		{
			// Only fields carrying @Exclude are skipped. The annotation's RUNTIME retention is
			// what makes it visible here through reflection.
			return (f.getAnnotation(Exclude.class) != null);
		}
	}

	/**
	 * Writes constants by name() and reads unknown names as null rather than throwing.
	 */
	public static class EnumSafeChangeTypeAdapter<T extends Enum<T>> implements com.google.gson.JsonSerializer<T>, JsonDeserializer<T>
	{

		public JsonElement serialize(T src, java.lang.reflect.Type typeOfSrc, com.google.gson.JsonSerializationContext context)
		{
			return new JsonPrimitive(src.name());
		}

		@SuppressWarnings("unchecked")
		public T deserialize(final JsonElement json, final java.lang.reflect.Type classOfT, final JsonDeserializationContext context) throws JsonParseException
		{
			// Enum.valueOf matches name() exactly, including case, so only names written by
			// serialize read back. Anything else, including non-string elements, yields null.
			try
			{
				// unknown constants become null instead of failing the whole parse
				@SuppressWarnings("rawtypes")
				T t = (T) Enum.valueOf((Class) classOfT, json.getAsString());
				return t;
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		@SuppressWarnings("rawtypes")
		public String toString()
		{
			return EnumSafeChangeTypeAdapter.class.getSimpleName();
		}
	}
}

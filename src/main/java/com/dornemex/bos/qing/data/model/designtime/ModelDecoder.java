/*
 * Turns request JSON into model objects through one shared Gson instance. Each of its four
 * deserializers inspects the JSON object, chooses a concrete class and hands the same object back
 * to Gson, which fills it by field name. decode parses the text first so that a bare array can be
 * wrapped before binding. getString treats a missing field and a JSON null alike.
 */
package com.dornemex.bos.qing.data.model.designtime;

import com.dornemex.bos.qing.data.model.designtime.source.DBSource;
import com.dornemex.bos.qing.data.model.designtime.source.ExcelSource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenAPISource;
import com.dornemex.bos.qing.data.model.designtime.source.OpenLookengDBSource;
import com.dornemex.bos.qing.data.model.designtime.source.TextSource;
import com.dornemex.bos.qing.data.model.designtime.source.XMLSource;
import com.dornemex.bos.qing.data.model.designtime.source.authmodel.AbstractAuthModel;
import com.dornemex.bos.qing.data.model.vo.Entites;
import com.dornemex.bos.qing.data.model.vo.Sources;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Decodes the model JSON of a request. Fields travel by name; the abstract types pick their
 * subclass from the object: a source by type then dbType/fileType, an entity and a view item by
 * their shape, an auth model by authType. An unknown source type decodes to null.
 */
public class ModelDecoder {

	/**
	 * Built once and reused. Nested sources, entities, view items and auth models inside any
	 * decoded type also pass through these adapters, because Gson applies a registered adapter
	 * wherever that declared type occurs.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(AbstractSource.class, new SourceDeserializer())
			.registerTypeAdapter(AbstractEntity.class, new EntityDeserializer())
			.registerTypeAdapter(AbstractDMViewItem.class, new ViewItemDeserializer())
			.registerTypeAdapter(AbstractAuthModel.class, new AuthModelDeserializer())
			.create();

	private ModelDecoder() {
	}

	/**
	 * Entites and Sources are also accepted as a bare array.
	 */
	public static <T> T decode(String json, Class<T> type) {
		JsonElement element = JsonParser.parseString(json);
		// For example, decoding "[{...}]" as Entites becomes {"entities": [{...}]}, so Gson binds
		// the array to the entities field; any other target type gets the array as it is.
		if (element.isJsonArray() && (type == Entites.class || type == Sources.class)) {
			JsonObject wrap = new JsonObject();
			wrap.add(type == Entites.class ? "entities" : "sources", element);
			element = wrap;
		}
		return GSON.fromJson(element, type);
	}

	private static String getString(JsonObject obj, String name) {
		JsonElement element = obj.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static class SourceDeserializer implements JsonDeserializer<AbstractSource> {
		@Override
		public AbstractSource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject obj = json.getAsJsonObject();
			Class<? extends AbstractSource> clazz = null;
			String type = getString(obj, "type");
			if (SourceType.DB.name().equals(type)) {
				// Within DB, only dbType OPENLOOKENG picks the subclass; any other or missing
				// dbType gives DBSource.
				clazz = DBSource.DBType.OPENLOOKENG.name().equals(getString(obj, "dbType")) ? OpenLookengDBSource.class : DBSource.class;
			} else if (SourceType.File.name().equals(type)) {
				String fileType = getString(obj, "fileType");
				// File types must match the exact upper-case text. CSV and TXT share TextSource,
				// and any other or missing fileType leaves clazz null, so the source decodes to
				// null.
				if ("EXCEL".equals(fileType)) {
					clazz = ExcelSource.class;
				} else if ("XML".equals(fileType)) {
					clazz = XMLSource.class;
				} else if ("CSV".equals(fileType) || "TXT".equals(fileType)) {
					clazz = TextSource.class;
				}
			} else if (SourceType.OPENAPI.name().equals(type)) {
				clazz = OpenAPISource.class;
			}
			// BizMeta sources come from host plug-ins; none is known here.
			return clazz == null ? null : context.<AbstractSource>deserialize(obj, clazz);
		}
	}

	private static class EntityDeserializer implements JsonDeserializer<AbstractEntity> {
		@Override
		public AbstractEntity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject obj = json.getAsJsonObject();
			// A children array or any unionType field marks a union entity; everything else,
			// including an empty object, becomes Entity.
			boolean union = (obj.has("children") && obj.get("children").isJsonArray()) || obj.has("unionType");
			return context.deserialize(obj, union ? UnionEntity.class : Entity.class);
		}
	}

	private static class ViewItemDeserializer implements JsonDeserializer<AbstractDMViewItem> {
		@Override
		public AbstractDMViewItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject obj = json.getAsJsonObject();
			// Either key is enough even when its value is null, since has checks only for the key.
			boolean group = obj.has("items") || obj.has("alias");
			return context.deserialize(obj, group ? DMGroupView.class : DMGroupItemView.class);
		}
	}

	private static class AuthModelDeserializer implements JsonDeserializer<AbstractAuthModel> {
		@Override
		public AbstractAuthModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject obj = json.getAsJsonObject();
			String authType = getString(obj, "authType");
			// The instance from create is used only to learn its class; Gson then builds a fresh
			// object of that class from the JSON.
			AbstractAuthModel model = AbstractAuthModel.create(authType);
			if (model == null) {
				// Unlike an unknown source type, which yields null, a null from create fails the
				// whole decode.
				throw new JsonParseException("Unknown authType: " + authType);
			}
			return context.deserialize(obj, model.getClass());
		}
	}
}

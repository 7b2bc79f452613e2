/*
 * Gson deserializer that turns a search response into an EligibleSearchResult: it copies
 * ResultCount and TotalCount, collects the names listed under Fields in order, then for each entry
 * of Objects builds an EligibleResult whose Values are matched to those names by position.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EligibleSearchResultDeserializer implements JsonDeserializer<EligibleSearchResult>
{

	@Override
	public EligibleSearchResult deserialize(final JsonElement element, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException
	{
		final JsonObject json = element.getAsJsonObject();
		System.out.println(json);

		// Names keep the order of the Fields array, because each object's Values array is read by
		// index against this list.
		final List<String> fieldNames = new ArrayList<>();
		final EligibleSearchResult results = new EligibleSearchResult();

		// Both counts must be present as primitives; a missing key yields null from
		// getAsJsonPrimitive and the call on it fails, ending deserialization.
		results.setResultCount(json.getAsJsonPrimitive("ResultCount").getAsLong());
		results.setTotalCount(json.getAsJsonPrimitive("TotalCount").getAsLong());

		final JsonArray jsonArray = json.getAsJsonArray("Fields");
		jsonArray.forEach(ele -> {
			final JsonObject fieldObject = ele.getAsJsonObject();
			fieldNames.add(fieldObject.get("Name").getAsString());
		});

		final List<EligibleResult> eligibleResults = new ArrayList<>();
		final JsonArray jsonObjects = json.getAsJsonArray("Objects");
		jsonObjects.forEach(obj -> {
			final JsonObject eligibleObject = obj.getAsJsonObject();
			final EligibleResult result = new EligibleResult();
			result.setArtifactId(eligibleObject.get("ArtifactID").getAsLong());
			final Map<String, String> resultValuesMap = new HashMap<>();
			final JsonArray resultValues = eligibleObject.getAsJsonArray("Values");
			// Value i belongs to field name i, so Values must follow the same order as Fields and
			// be no longer; for example Fields [Name, Size] with Values ["a", 3] gives {Name=a,
			// Size=3}.
			for (int i = 0; i < resultValues.size(); i++)
			{
				try
				{
					// getAsString turns numbers and booleans into text but throws for JSON null
					// and for objects; the catch then stores null for that name so one such value
					// does not abort the whole response.
					resultValuesMap.put(fieldNames.get(i), resultValues.get(i).getAsString());
				}
				catch (final Exception e)
				{
					resultValuesMap.put(fieldNames.get(i), null);
				}
			}
			result.setFieldValues(resultValuesMap);
			eligibleResults.add(result);
		});

		results.setResults(eligibleResults);

		return results;
	}

}

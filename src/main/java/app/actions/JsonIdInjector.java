/*
 * Casts its argument to a JSONObject, stores this.id under "id" and passes that same object on to
 * the sink, returning Unit; any other argument type throws ClassCastException. A checked
 * JSONException from put escapes invoke, which declares no checked exceptions.
 */
package app.actions;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class JsonIdInjector implements Function1<Object, Object> {
	public final DispatchFunction sink;
	public final int id;

	public JsonIdInjector(DispatchFunction sink, int id) {
		this.sink = sink;
		this.id = id;
	}

	@Override
	public final Object invoke(Object value) {
		JSONObject json = (JSONObject) value;
		JSONObject withId;
		try {
			withId = json.put("id", this.id);
		} catch (JSONException e) {
			throw JsonIdInjector.<RuntimeException>sneakyThrow(e);
		}
		this.sink.invoke(withId);
		return Unit.INSTANCE;
	}

	// Rethrows a checked exception without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

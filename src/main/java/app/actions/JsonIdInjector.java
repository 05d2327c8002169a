package app.actions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets "id" on the incoming JSON object and writes that same object to the sink.
 */
public final class JsonIdInjector implements Z1.l_2 {
	public final ByteCopier sink;
	public final int id;

	public JsonIdInjector(ByteCopier byteCopier, int i) {
		this.sink = byteCopier;
		this.id = i;
	}

	@Override
	public final Object b(Object obj) {
		JSONObject json = (JSONObject) obj;
		JSONObject objPut;
		try {
			objPut = json.put("id", this.id);
		} catch (JSONException e) {
			// put with a literal name and an int value throws only in unusual cases; if it does,
			// the checked exception passes through unwrapped.
			throw JsonIdInjector.<RuntimeException>sneakyThrow(e);
		}
		this.sink.write(objPut);
		return R1.g_2.c;
	}

	// Rethrows a checked exception without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

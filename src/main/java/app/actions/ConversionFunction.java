/*
 * Small converters picked by kind: a byte to two-digit hex, a string through JsonUtils.escape, and
 * a result narrowed to ErrorResult.
 */
package app.actions;

import java.util.Arrays;

import errors.ErrorResult;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import results.ResultValue;
import text.JsonUtils;

public final class ConversionFunction implements Function1 {
    public final int kind;

    public ConversionFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                // Masking with 0xff makes the byte unsigned, so -1 formats as "ff" and 10 as "0a".
                return String.format("%02x",
                        Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 0xff)}, 1));
            case 1:
                String it = (String) value;
                Intrinsics.checkNotNullParameter(it, "it");
                // Uses JsonUtils escape mode 1; the string must be non-null.
                return JsonUtils.escape(it, 1);
            case 2:
                return String.format("%02x",
                        Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) value).byteValue() & 0xff)}, 1));
            default:
                // Any other result, and null, maps to null.
                ResultValue resultValue = (ResultValue) value;
                if (resultValue instanceof ErrorResult) {
                    return (ErrorResult) resultValue;
                }
                return null;
        }
    }
}

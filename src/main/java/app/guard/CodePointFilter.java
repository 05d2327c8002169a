/*
 * Classifies one Unicode code point according to mode. Modes 0, 1 and any unlisted mode accept
 * control or format characters. Mode 2 accepts only visible characters, and mode 3 accepts only
 * format characters.
 */
package app.guard;

import java.util.function.IntPredicate;

public final class CodePointFilter implements IntPredicate {

  public final int mode;

  public CodePointFilter(int mode) {
    this.mode = mode;
  }

  @Override
  public final boolean test(int codePoint) {
    switch (mode) {
      case 0 :
        return Character.isISOControl(codePoint)
            || Character.getType(codePoint) == Character.FORMAT;
      case 1 :
        return Character.isISOControl(codePoint)
            || Character.getType(codePoint) == Character.FORMAT;
      // Tab fails here and passes mode 0. U+200B, a format character, fails here and passes modes
      // 0 and 3.
      case 2 :
        return !Character.isWhitespace(codePoint)
            && !Character.isSpaceChar(codePoint)
            && !Character.isISOControl(codePoint)
            && Character.getType(codePoint) != Character.FORMAT;
      case 3 :
        return Character.getType(codePoint) == Character.FORMAT;
      default :
        return Character.getType(codePoint) == Character.FORMAT
            || Character.isISOControl(codePoint);
    }
  }
}

/*
 * Extracts http and https links from a text of at most 10,000 characters and reduces them to a
 * list of lowercase hosts, with the port appended when the link gives one. Links longer than 2,048
 * characters, links without a host and links that fail to parse become fixed notice entries
 * instead. Both hosts and notices go through addUnique, so repeats collapse. A closing notice is
 * appended when more than 20 links are found.
 */
package app.guard;

import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LinkScanner {
  public static final Pattern urlPattern = Pattern.compile("(?i)https?://[^\\s<>\\\"]*");

  public static final Pattern schemePattern =
      Pattern.compile(
          "(?i)(?<![a-z0-9])(?:javascript|data|intent|file|content|market|tel|sms|smsto|upi|bitcoin|ethereum):");

  /** Lists the distinct hosts (with port, if any) of the first 20 http(s) links in the text. */
  public static ArrayList<String> findLinks(String text) {
    if (text == null || text.length() > 10000)
      throw new IllegalArgumentException("Texto fuera del límite de revisión.");

    ArrayList<String> links = new ArrayList<>();
    Matcher matcher = urlPattern.matcher(text);
    int count = 0;

    while (matcher.find()) {
      // The post-increment runs even on the match that triggers the break. With 25 links, count
      // ends at 21 and the notice below is added. With exactly 20 links, count stays at 20 and no
      // notice appears.
      if (count++ >= 20) break;

      // Drop trailing punctuation that usually belongs to the sentence, not the link.
      String raw = matcher.group().replaceAll("[.,;!?)}\\]]+$", "");

      if (raw.length() > 2048) {
        addUnique("Destino sin interpretar: enlace demasiado largo.", links);
        continue;
      }

      try {
        URI uri = new URI(raw);
        String host = uri.getHost();
        if (host == null) addUnique("Destino sin interpretar: compruébalo por otro canal.", links);
        else
          addUnique(
              host.toLowerCase(Locale.ROOT) + (uri.getPort() != -1 ? ":" + uri.getPort() : ""),
              links);
      } catch (Exception ignored) {
        addUnique("Destino sin interpretar: formato no reconocido.", links);
      }
    }

    // This notice uses a plain add rather than addUnique, and it always lands last.
    if (count > 20) links.add("Hay más enlaces; solo se muestran los primeros 20.");

    return links;
  }

  public static void addUnique(String entry, ArrayList<String> list) {
    if (!list.contains(entry)) list.add(entry);
  }
}

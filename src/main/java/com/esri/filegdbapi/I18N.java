/*
 * Resolves localized strings from the I18N bundle under OSGI-INF/l10n, keyed by enum constant
 * name. When the bundle or the key is missing, it falls back to the key flagged by I18Ncaf.
 */
package com.esri.filegdbapi;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {

  GEODATABASE_HANDLE_IS_INVALID_POTENTIALLY_ALREADY_DISPOSED;

  private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

  static ResourceBundle getBundle() {
    try {
      return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
        @Override
        public String toBundleName(final String baseName, final Locale locale) {
          // For Locale de_CH, the standard name I18N_de_CH becomes OSGI-INF/l10n/I18N_de_CH; a
          // class-loader resource name never starts with "/".
          final String bundleName = super.toBundleName(baseName, locale);
          final StringBuilder sb = new StringBuilder();
          sb.append("OSGI-INF/l10n/").append(bundleName);
          return sb.toString();
        }
      });
    }
    catch (Throwable th) {
      // Any load failure is printed and leaves the bundle null, which value treats as missing.
      th.printStackTrace();
    }
    return null;
  }

  public String value() {
    if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
      return I18Ncaf.flagText(toString());
    }
    return RESOURCE_BUNDLE.getString(this.toString());
  }

  public String value(final Object... arguments) {
    if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
      return I18Ncaf.flagText(toString());
    }
    // Placeholders follow MessageFormat, so the pattern "{0} rows" with argument 3 gives "3 rows".
    return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), arguments);
  }

}

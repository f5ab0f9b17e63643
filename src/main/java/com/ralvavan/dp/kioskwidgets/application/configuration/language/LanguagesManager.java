/*
 * Keeps a default locale and a list of allowed locales, and switches the app's resource locale to
 * the default when the device's current language is not in the list. The settings can be given
 * directly as strings or Locale objects, or read from an XML file by a background task that passes
 * the parsed values to loadConfiguration. An optional listener is then told when that task ends.
 * The setters must run before applyApprovedLanguage, which reads both fields. An empty allowed
 * list lets every language pass.
 */
package com.ralvavan.dp.kioskwidgets.application.configuration.language;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.ralvavan.utils.ResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.LocaleUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * Class managing and overriding the languages
 * 
 */
public class LanguagesManager {

	/**
	 * Context
	 */
	private Context _context;
	
	/**
	 * default local language
	 */
	private Locale _defaultLocale;
	
	/**
	 * List of authorized locales
	 */
	private List<Locale> _authorizedLocales;

	/**
	 * Starts with English as the default and an empty allowed list, so until a configuration is
	 * loaded every language counts as allowed.
	 */
	public LanguagesManager(Context context) {
		this._context = context;
		_defaultLocale = Locale.ENGLISH;
		_authorizedLocales = new ArrayList<Locale>();
	}

	public void loadConfigurationFromFile(String filename, LanguagesInitializationListener languageListener) {
		ParseSettingsXmlTask parseSettingsXmlTask = new ParseSettingsXmlTask();
        parseSettingsXmlTask.setLanguagesInitializationListener(languageListener);
        // Returns at once; parsing runs in doInBackground off the UI thread, and the listener is
        // called afterwards from onPostExecute.
        parseSettingsXmlTask.execute(filename);
	}
	
	public void loadConfigurationFromFile(String filename) {
        // A null listener makes performLanguagesInitialized skip the notification.
        loadConfigurationFromFile(filename, null);
	}

	/**
	 * Both setters run before applyApprovedLanguage so the check uses the new values rather than
	 * the previous ones.
	 */
	public void loadConfiguration(String defaultLanguage, List<String> authorizedLanguages) {
		setDefaultLanguage(defaultLanguage);
		setAuthorizedLanguages(authorizedLanguages);
		applyApprovedLanguage();
	}

	public void loadConfiguration(Locale defaultLocale, List<Locale> authorizedLocales) {
		setDefaultLocale(defaultLocale);
		setAuthorizedLocales(authorizedLocales);
		applyApprovedLanguage();
	}
	
	/**
	 * Set the default language
	 * 
	 * @param defaultLanguage : default Language
	 */
	public void setDefaultLanguage(String defaultLanguage) {
		// Stays null if LocaleUtils rejects the string; setDefaultLocale then turns null into
		// English.
		Locale locale = null;
		try {
            locale = LocaleUtils.toLocale(defaultLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }
		setDefaultLocale(locale);
	}
	
	/**
	 * Add the authorized languages to the kiosk
	 * 
	 * @param authorizedLanguages : authorized languages
	 */
	public void setAuthorizedLanguages(List<String> authorizedLanguages) {
		List<Locale> authorizedLocales = new ArrayList<Locale>();
		Locale current = null;
		// Each entry is parsed on its own and unparsable ones are dropped. A list of only bad
		// strings therefore ends up empty, which means every language is allowed.
		for (String language : authorizedLanguages) {
            try {
				current = LocaleUtils.toLocale(language);
                if (current != null) {
                    authorizedLocales.add(current);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		setAuthorizedLocales(authorizedLocales);
	}
	
	/**
	 * Set the default locale
	 * 
	 * @param defaultLocale : default language
	 */
	public void setDefaultLocale(Locale defaultLocale) {
		_defaultLocale = defaultLocale;
		// The fallback ensures applyApprovedLanguage never installs a null locale.
		if(_defaultLocale == null){
			_defaultLocale = Locale.ENGLISH;
		}
	}
	
	/**
	 * Add the authorized locales to the kiosk
	 * 
	 * @param authorizedLocales : authorized languages
	 */
	public void setAuthorizedLocales(List<Locale> authorizedLocales) {
		// Copies the elements into this object's own list, so later changes to the caller's list
		// have no effect here.
		_authorizedLocales.clear();
		_authorizedLocales.addAll(authorizedLocales);
	}
	
	/**
	 * Determines the Kiosk's language
	 */
	public void applyApprovedLanguage() {
		Configuration configuration = null;
		
		Locale currentLocale = _context.getResources().getConfiguration().locale;
		// Nothing changes when the current language is allowed, and that locale keeps its country.
		if (!isLanguageAuthorized(currentLocale)) {
			configuration = _context.getResources().getConfiguration();
			configuration.locale = _defaultLocale;
			// Sets the JVM default as well as the resource configuration; updateConfiguration
			// applies the change to later resource lookups.
			Locale.setDefault(_defaultLocale);
			
			_context.getResources().updateConfiguration(configuration,
					_context.getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Retrieves if the Kiosk's language is authorized
	 * 
	 * @param locale
	 *            : language
	 * @return true if the kiosk language is an authorized one from the list
	 */
	private boolean isLanguageAuthorized(Locale locale) {
		// Starts true when the list is empty, which skips the loop.
		boolean isLanguageAuthorized = isAllLanguagesAuthorized();
		
		if (!isAllLanguagesAuthorized()) {
			Iterator<Locale> iterator = _authorizedLocales.iterator();
			while (!isLanguageAuthorized && iterator.hasNext()) {
				Locale currentLocale = iterator.next();
				// Only language codes are compared, so an allowed en_US matches a current en_GB.
				// The loop stops at the first match.
				isLanguageAuthorized = isLanguageAuthorized
						|| currentLocale.getLanguage().equals(locale.getLanguage());
			}
		}

		return isLanguageAuthorized;
	}

	/**
	 * Retrieves if all locales are authorized
	 * 
	 * @return true if all languages are authorized
	 */
	private boolean isAllLanguagesAuthorized() {
		// An empty list is read as "no restriction", not "nothing allowed".
		return _authorizedLocales.isEmpty();
	}
	
	public interface LanguagesInitializationListener {

	    /**
	     * Called on the UI thread after the file task ends, whether or not a configuration was
	     * applied.
	     */
	    public void onLanguagesInitialized();
	    
	}
	
	/**
     * Parses the languages configuration file in the background and applies it.
     */
    private class ParseSettingsXmlTask extends AsyncTask<String, Void, Void> {

        private LanguagesInitializationListener _languagesInitializationListener = null;

        public ParseSettingsXmlTask() {
        }
        
        public void setLanguagesInitializationListener(LanguagesInitializationListener languagesInitializationListener) {
            this._languagesInitializationListener = languagesInitializationListener;
        }
        
        private void performLanguagesInitialized() {
            if (_languagesInitializationListener != null) {
                _languagesInitializationListener.onLanguagesInitialized();
            }
        }
        
        @Override
        protected Void doInBackground(String... params) {
            // With no argument the path stays empty and is still passed to ResourceUtils.
            String filePath = "";
            if (params.length > 0) {
                filePath = params[0];
            }
            
            ApplicationConfigurationDocumentHandler _appConfigDocumentHandler = new ApplicationConfigurationDocumentHandler();
            XMLReader xr;
            // Any failure is printed and swallowed. The handler's finished flag then decides
            // whether anything is applied.
            try {
                xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                xr.setContentHandler(_appConfigDocumentHandler);
                xr.parse(new InputSource(ResourceUtils.getInputStream(_context, getClass(),
                        filePath)));
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed or incomplete parse leaves the current default and allowed locales
            // unchanged.
            if (_appConfigDocumentHandler.isParsingFinished()) {
                loadConfiguration(_appConfigDocumentHandler.getLanguageDefault(),
                        _appConfigDocumentHandler.getLanguagesAuthorized());
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after doInBackground, so listeners can touch views.
            performLanguagesInitialized();
        }
    }
}

/*
 * Resolves a resource for a tipo/parametro/codice triple through the subclass's
 * getSpecificResource and opens it as a stream. getResourceRic rewrites the triple and, on a miss,
 * retries with values shifted behind "OG" until it reaches "OG/OG/OG". getResourceInputStream then
 * opens a URL or asks the gateway for a stream, depending on the resource type. Subclasses provide
 * the gateway, a default and the specific lookup.
 */
package it.zenviro.resources;

import com.telbetix.comp.api.TelbetixServiceGateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ObjectResourceProvider {

        private final static Logger LOGGER = LoggerFactory.getLogger(ObjectResourceProvider.class);

        protected abstract TelbetixServiceGateway getTelbetixServiceGateway();
        
        protected abstract String getDefault();
        
        /**
         * Returns null, after logging, when lookup fails, nothing is found, the type is not
         * handled or opening the stream fails; it does not pass these exceptions on.
         */
        public InputStream getResourceInputStream(String tipo, String parametro,String codice) {
            ExtendedResource res = null;
            try {
                res = this.getResource(tipo, parametro, codice);
            } catch (Exception exc) {
                LOGGER.error("Error during getting resource", exc);
            }
            if (res != null) {
                if (res.getType().equals(ExtendedResourceType.URL)) {
                    try {
                        return ((URL) res.getResource()).openStream();
                    } catch (IOException e) {
                        LOGGER.error("Exception during openstream", e);
                        return null;
                    }
                } else if (res.getType().equals(ExtendedResourceType.GATEWAY)) {
                    try {
                        return getTelbetixServiceGateway().getStream((String) res.getResource());
                    } catch (Exception e) {
                        LOGGER.error("Exception during getTelbetixServiceGateway().getStream", e);
                        return null;
                    }

                } else {
                    LOGGER.error("No managed resource type {}", res.getType());
                }
            }
            return null;
        }
        
        protected abstract ExtendedResource getSpecificResource(String... parts);
        
        public ExtendedResource getResource(String tipo, String parametro,String codice) throws IOException {
            ExtendedResource res  = getResourceRic(tipo, parametro, codice);
            if(null == res){
                LOGGER.warn("Non trovata immagine per {};{};{}", tipo, parametro, codice);
            }
            return res;
        }

        private ExtendedResource getResourceRic(String tipo, String parametro,String codice) throws MalformedURLException {
            // An "OG" lookup with an empty parametro takes its parametro from the first two
            // characters of the codice: ("OG", "", "ABCD") becomes ("OG", "AB", "CD").
            if("OG".equals(tipo) && "".equals(parametro)&&codice.length() > 2){
                return getResourceRic("OG",codice.substring(0, 2), codice.substring(2, codice.length()));
            } else if("OG".equals(tipo) && "OG".equals(parametro)&& "OG".equals(codice)){
                return this.getSpecificResource(tipo,parametro,codice);
            } else {
                // Asterisks become hyphens before lookup, so "*" is searched as "-".
                String t = tipo != null ? tipo.replaceAll("\\*", "\\-") : null;
                String p = parametro != null ? parametro.replaceAll("\\*", "\\-") : null;
                String c = codice != null ? codice.replaceAll("\\*", "\\-") : null;
                ExtendedResource res = this.getSpecificResource(t,p,c); 
                // On a miss the triple shifts right behind "OG": ("A", "B", "C") tries ("OG", "A",
                // "B"), then ("OG", "OG", "A"), then ("OG", "OG", "OG").
                return res==null?getResourceRic("OG", t, p):res;
            }
        }
        
}

package com.telbetix.ketchup.dto.converter;

import com.telbetix.ketchup.dto.setup.KetchupSetupDTO;

import it.zenviro.loocup.connector.reader.Setup;
import it.zenviro.setup.SetupKey;

import java.util.List;

/**.
 * Converter having the scope to transfer data coming from a {@link Setup}
 * to a Ketchup DTO used by Javascript Front End.
 *
 */
public class KetchupSetup2DTOConverter {
  
  /**.
   * Converts a {@link Setup} into a {@link KetchupSetupDTO}.
   * 
   * @param s setup as it is managed by Ketchup server
   * @return setup ready to be used by Javascript, null when the setup is missing or empty
   */
  public static KetchupSetupDTO convert(Setup s) {
    // Null or empty setup gives null options, not an empty DTO.
    if (s == null || s.isEmpty()) {
      return null;
    }
    KetchupSetupDTO dto = new KetchupSetupDTO();
    List<SetupKey> sk = s.getSetupKeys();
    if (sk != null) {
      sk.stream().forEach(setupKey -> {
        // Every entry of every key is flattened into an attribute, addressed by key text, entry
        // name and attribute name.
        s.getAllSetupEntries(setupKey).stream().forEach(setupEntry -> {
          setupEntry.getAttributes().forEach((k,v) -> {
            dto.addAttribute(setupKey.toString(), setupEntry.getName(), k, v);
          });
        });
      });
    }
    return dto;
  }
}

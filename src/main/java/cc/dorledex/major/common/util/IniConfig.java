/*
 * Reads an INI-style text file once, in the constructor, into a map from section name to
 * Properties, and answers getValue lookups from that map afterwards. Each line is trimmed; a
 * bracketed line opens a section, later lines containing = add pairs to the most recent section,
 * and pair lines before the first header are dropped.
 */
package cc.dorledex.major.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IniConfig {

    /**
     * Section name to Properties, stored through raw types, so getValue casts each entry back.
     */
    private Map sections = new HashMap();
    private String currentSection;
    private Properties currentProperties;

    public IniConfig(String filepath) throws IOException{
        BufferedReader bufferedReader = new BufferedReader(new FileReader(filepath));

        readLines(bufferedReader);

        bufferedReader.close();

    }

    private void readLines(BufferedReader bufferedReader) throws IOException {
        String line = "";

        while ((line = bufferedReader.readLine()) != null) {
            parseLine(line);
        }
    }

    private void parseLine(String line) {
        line = line.trim();
        String pattern = "\\[.*\\]";
        // The pattern must match the whole trimmed line, so "[net]" opens section "net" but "[net]
        // ; x" is ignored. A repeated header replaces the earlier section's Properties in the map.
        if(line.matches(pattern)){
            currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
            currentProperties = new Properties();
            sections.put(currentSection,currentProperties);
        }else if(line.matches(".*=.*")&&currentProperties!=null){
            // Splits at the first =, so "url=a=b" gives key "url" and value "a=b".
            int i = line.indexOf('=');
            String k = line.substring(0,i).trim();
            String v = line.substring(i+1).trim();
            currentProperties.setProperty(k,v);
        }
    }

    /**
     * Returns null both for an unknown section and for a key missing from a known section.
     */
    public String getValue(String sectionName,String key){
        Properties properties = (Properties) sections.get(sectionName);
        if (properties == null)
            return null;
        else
            return properties.getProperty(key);
    }
}

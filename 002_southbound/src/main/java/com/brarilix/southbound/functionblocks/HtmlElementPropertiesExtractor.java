package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the result of an upload from the device's reply page: the first HTML element with a
 * data-properties attribute whose value is a JSON object, e.g.
 * {@code <div data-properties='{"errorToken":"script.failed","errorText":"Error in line {0}","param":"3"}'></div>}
 * (in a double-quoted attribute the quotes are written as &amp;quot;). A missing element or
 * property gives "".
 */
public class HtmlElementPropertiesExtractor {

    private static final Pattern PROPERTIES = Pattern.compile("data-properties\\s*=\\s*(['\"])(.*?)\\1", Pattern.DOTALL);

    private final ObjectMapper objectMapper = new ObjectMapper();

    public String getErrorToken(String html) throws JsonProcessingException {
        return getProperty(html, "errorToken");
    }

    /**
     * A MessageFormat pattern, e.g. "Error in line {0}".
     */
    public String getErrorText(String html) throws JsonProcessingException {
        return getProperty(html, "errorText");
    }

    public String getParam(String html) throws JsonProcessingException {
        return getProperty(html, "param");
    }

    private String getProperty(String html, String name) throws JsonProcessingException {
        Matcher m = PROPERTIES.matcher(html == null ? "" : html);
        if (!m.find()) {
            return "";
        }
        String json = m.group(2).replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        JsonNode value = objectMapper.readTree(json).get(name);
        return value == null || value.isNull() ? "" : value.asText();
    }
}

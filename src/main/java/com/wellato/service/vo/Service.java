package com.wellato.service.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One service call: the operation named by its config, the input rule script that builds the
 * request, and the output rule script that reads the response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "config", "input", "output" })
public class Service {

    // With FIELD access these bind by field name. The propOrder makes config come first, then
    // input, then output.
    protected ServiceConfig config;
    protected RuleScript input;
    protected RuleScript output;

    public ServiceConfig getConfig() {
        return config;
    }

    public RuleScript getInput() {
        return input;
    }

    public RuleScript getOutput() {
        return output;
    }
}

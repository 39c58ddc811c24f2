package com.wellato.service.vo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The operation a service calls, and the kind of service it is (RulesConnector for business
 * rules).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceConfig {

    /**
     * All three are attributes. An attribute that is absent leaves its field null.
     */
    @XmlAttribute
    protected String serviceType;
    @XmlAttribute
    protected String serviceName;
    @XmlAttribute
    protected String operationName;

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getOperationName() {
        return operationName;
    }
}

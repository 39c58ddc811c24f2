/*
 * JAXB root of the services element, holding its service entries in document order.
 */
package com.wellato.service.vo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The services a service component calls, in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "services")
public class Services {

    protected List<Service> service;

    public List<Service> getService() {
        // The list is created on first read, so callers never get null and may add to it directly.
        if (service == null) {
            service = new ArrayList<>();
        }
        return service;
    }
}

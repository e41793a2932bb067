package com.lorvitec.cpit;

import java.math.BigDecimal;

/**
 * Component definition of this host, read from the settings: {@code host.id}, {@code host.remote},
 * {@code component.id} and {@code component.type.id} for the current component, and
 * {@code component.<name>.id} / {@code component.<name>.type.id} for the other components of the
 * host (etl, web, datahub, servicecontainer).
 */
public class HostDetails {

    private static HostDetails instance;

    private final Settings settings = Settings.getInstance();
    private final BigDecimal hostId;
    private final boolean remoteHost;
    private final ComponentDetail currentComponent;

    private HostDetails() {
        hostId = toDecimal(settings.getProperty("host.id"));
        remoteHost = Boolean.parseBoolean(settings.getProperty("host.remote"));
        currentComponent = component("component.id", "component.type.id");
    }

    /**
     * Returns the details of this host.
     */
    public static synchronized HostDetails getInstance() {
        if (instance == null)
            instance = new HostDetails();
        return instance;
    }

    /**
     * Returns the component this process runs as, or null when {@code component.id} is not set.
     */
    public ComponentDetail getCurrentComponent() {
        return currentComponent;
    }

    /**
     * Returns the component of that name on this host (e.g. "etl"), or null when it is not defined.
     */
    public ComponentDetail getComponentDetail(String componentName) {
        return component("component." + componentName + ".id", "component." + componentName + ".type.id");
    }

    /**
     * Tells whether the component of that name is defined on this host.
     */
    public boolean testIfComponentIsOnboarded(String name) {
        return getComponentDetail(name) != null;
    }

    /**
     * Tells whether this host is remote, i.e. reaches the central database only through the commander.
     */
    public boolean isRemoteHost() {
        return remoteHost;
    }

    public BigDecimal getHostId() {
        return hostId;
    }

    private ComponentDetail component(String idKey, String typeKey) {
        BigDecimal id = toDecimal(settings.getProperty(idKey));
        if (id == null)
            return null;
        return new ComponentDetail(id, toDecimal(settings.getProperty(typeKey)));
    }

    private static BigDecimal toDecimal(String value) {
        if (value == null || value.trim().length() == 0)
            return null;
        return new BigDecimal(value.trim());
    }

    /**
     * Id and type id of one component.
     */
    public static class ComponentDetail {
        private final BigDecimal componentid;
        private final BigDecimal comptypeid;

        public ComponentDetail(BigDecimal componentid, BigDecimal comptypeid) {
            this.componentid = componentid;
            this.comptypeid = comptypeid;
        }

        public BigDecimal getComponentid() {
            return componentid;
        }

        public BigDecimal getComptypeid() {
            return comptypeid;
        }
    }
}

package hmi.network.hidiscovery.v2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import hmi.network.hidiscovery.v2.constants.HiDiscoveryV2Constants;

import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.logging.Level;

/**
 * Device information object for HiDiscovery version 2.
 *
 */
public class HiDiscoveryDeviceJSON extends HiDiscoveryDevice {

    /**
     * Holds both the outgoing requests and the parsed responses. Its fields make up the JSON of
     * one packet.
     */
    private final Discovery discovery = new Discovery();

    /**
     * Created for a response from an HiDiscovery device. Sets the UUID.
     *
     * @param uuid Device UUID
     * @return this device instance for chaining
     */
    @Override
    public HiDiscoveryDeviceJSON setUuid(String uuid) {
        discovery.setUuid(uuid);
        return this;
    }

    /**
     * Get message ID of answer from an HiDiscovery device.
     *
     * @return Message ID.
     */
    @Override
    public Integer getMessageId() {
        return discovery.getMessageId();
    }

    /**
     * Get UUID of answer from an HiDiscovery device.
     *
     * @return UUID.
     */
    @Override
    public String getUuid() {
        return discovery.getUuid();
    }

    private GetResponse getGetResponse() {
        return discovery.getGetResponse();
    }

    private SetResponse getSetResponse() {
        return discovery.getSetResponse();
    }

    private SetRequest getSetRequest() {
        return discovery.getSetRequest();
    }

    /**
     * Get system name of answer from an HiDiscovery device.
     *
     * @return systemName.
     */
    @Override
    public String getSystemName() {
        // A missing response or config object raises NullPointerException, which is turned into a
        // null result. The other getters below follow the same pattern.
        try {
            return discovery.configData().systemName;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Set the system-name to send to an HiDiscovery device.
     *
     * @param systemName the systemName to set
     * @return this instance for chaining.
     */
    @Override
    public HiDiscoveryDeviceJSON setSystemName(String systemName) {
        // Setters only fill the set-request; nothing is sent until buildSetPacket is called.
        getSetRequest().getConfigData().systemName = systemName;

        return this;
    }

    /**
     * Get network-protocol of answer from an HiDiscovery device.
     *
     * @return network-protocol.
     */
    @Override
    public String getNetworkProtocol() {
        try {
            return discovery.configData().networkProtocol;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Sets the network protocol.
     *
     * The network protocol shall be static or dhcp.
     *
     * @param networkProtocol the network protocol to set
     * @return chain object
     */
    @Override
    protected HiDiscoveryDeviceJSON setNetworkProtocolImpl(String networkProtocol) {
        getSetRequest().getConfigData().networkProtocol = networkProtocol;
        return this;
    }

    /**
     * Get the ipv4 address as string from an HiDiscovery device.
     *
     * @return The IPv4 address.
     * @see #getInet4Address()
     */
    @Override
    public String getIpv4Address() {
        try {
            return discovery.configData().ipv4Address;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Sets the IPv4 address.
     *
     * @param ipv4Address the ipv4 address to set
     * @return chain object
     */
    @Override
    protected HiDiscoveryDeviceJSON setInet4AddressImpl(Inet4Address ipv4Address) {
        // A null argument clears the field, and the set packet then omits it.
        if (ipv4Address == null) {
            getSetRequest().getConfigData().ipv4Address = null;
        } else {
            getSetRequest().getConfigData().ipv4Address = ipv4Address.getHostAddress();
        }

        return this;
    }

    /**
     * Get the ipv4 netmask as string from an HiDiscovery device.
     *
     * @return The IPv4 netmask.
     * @see #getInet4NetMask()
     */
    @Override
    public String getIpv4NetMask() {
        try {
            return discovery.configData().ipv4NetMask;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Sets the IPv4 net mask as string.
     *
     * @param ipv4NetMask the ipv4 netmask to set
     * @return chain object
     */
    @Override
    protected HiDiscoveryDeviceJSON setInet4NetMaskImpl(Inet4Address ipv4NetMask) {
        if (ipv4NetMask == null) {
            getSetRequest().getConfigData().ipv4NetMask = null;
        } else {
            getSetRequest().getConfigData().ipv4NetMask = ipv4NetMask.getHostAddress();
        }
        return this;
    }

    /**
     * Get the ipv4 gateway as string from an HiDiscovery device.
     *
     * @return The IPv4 gateway.
     * @see #getInet4Gateway()
     */
    @Override
    public String getIpv4Gateway() {
        try {
            return discovery.configData().ipv4Gateway;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Sets the IPv4 gateway address as string.
     *
     * @param ipv4Gateway the ipv4 gateway to set
     * @return chain object
     */
    @Override
    protected HiDiscoveryDeviceJSON setInet4GatewayImpl(Inet4Address ipv4Gateway) {
        if (ipv4Gateway == null) {
            getSetRequest().getConfigData().ipv4Gateway = null;
        } else {
            getSetRequest().getConfigData().ipv4Gateway = ipv4Gateway.getHostAddress();
        }

        return this;
    }

    /**
     * Get signaling from an HiDiscovery device.
     *
     * @return signaling
     */
    @Override
    public Boolean isSignaling() {
        try {
            // Unlike the other config getters, signaling is read only from a get-response, so a
            // value given to setSignaling is not read back here. It is null while no response is
            // present.
            return getGetResponse().getConfigData().signaling;
        } catch (NullPointerException e) {
        }

        return null;

    }

    /**
     * @param signaling the signaling to set
     * @return this instance for chaining.
     */
    @Override
    public HiDiscoveryDeviceJSON setSignaling(Boolean signaling) {
        getSetRequest().getConfigData().signaling = signaling;

        return this;
    }

    /**
     * Get discovery-mode of answer from an HiDiscovery device.
     *
     * @return discovery-mode.
     */
    @Override
    public String getDiscoveryMode() {
        try {
            return getGetResponse().getOperationalData().discoveryMode;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get the MAC address from an HiDiscovery device.
     *
     * @return mac address as String.
     */
    @Override
    public String getMacAddress() {
        try {
            // The MAC is returned upper-cased. A missing value gives null through the caught
            // exception.
            return getGetResponse().getOperationalData().macAddress.toUpperCase();
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get interface-type of answer from an HiDiscovery device.
     *
     * @return interface-type.
     */
    @Override
    public String getInterfaceType() {
        try {
            return getGetResponse().getOperationalData().interfaceType;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get vendor-name of answer from an HiDiscovery device.
     *
     * @return vendor-name.
     */
    @Override
    public String getVendorName() {
        try {
            return getGetResponse().getOperationalData().vendorName;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get software-version of answer from an HiDiscovery device.
     *
     * @return software-version.
     */
    @Override
    public String getSoftwareVersion() {
        try {
            return getGetResponse().getOperationalData().softwareVersion;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get product-description of answer from an HiDiscovery device.
     *
     * @return product-description.
     */
    @Override
    public String getProductDescription() {
        try {
            return getGetResponse().getOperationalData().productDescription;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get ipv6-link-local-address of answer from an HiDiscovery device.
     *
     * @return ipv6-link-local-address.
     */
    @Override
    public String getIpv6LinkLocalAddress() {
        try {
            return getGetResponse().getOperationalData().ipv6LinkLocalAddress;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Get password-change flag from an HiDiscovery device.
     *
     * @return password-change flag.
     */
    @Override
    public Boolean isPasswordChange() {
        try {
            return getGetResponse().getOperationalData().passwordChange;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Return true if answer from an HiDiscovery device contains an error message.
     *
     * @return true if there is an error message, otherwise false.
     */
    @Override
    public boolean hasError() {
        // Only a set-response can report an error. Get-responses, and devices without any
        // response, always give false.
        if (getSetResponse() != null) {
            return getSetResponse().hasError();
        }

        return false;
    }

    /**
     * Return the error string from an HiDiscovery device.
     *
     * @return Error string.
     */
    @Override
    public String getErrorString() {
        try {
            return getSetResponse().error;
        } catch (NullPointerException e) {
        }

        return null;
    }

    /**
     * Creates a clone of this device with out a response.
     *
     * This is set values concerning the request only.
     *
     * @return a new instance.
     */
    @Override
    public HiDiscoveryDeviceJSON newEmptyClone() {
        // Only the UUID is carried over; settings, responses and the message id are not.
        return new HiDiscoveryDeviceJSON()
                .setUuid(this.getUuid());
    }

    @Override
    public HiDiscoveryService.DataFormat getDataFormat() {
        return HiDiscoveryService.DataFormat.JSON;
    }

    /**
     * Build a set packet.
     *
     * To set a device at least the UUID and at least one of the setting values must be added to the instance.
     *
     * @return set packet to send.
     */
    @Override
    public DatagramPacket buildSetPacket() {
        // The protocol being set decides, not the one a received get-response reports. The
        // comparison is case-sensitive. For "dhcp" the address fields are nulled and, since
        // serializeNulls is not set, left out of the packet.
        if ("dhcp".equals(getSetRequest().getConfigData().networkProtocol)) {
            getSetRequest().getConfigData().ipv4Address = null;
            getSetRequest().getConfigData().ipv4NetMask = null;
            getSetRequest().getConfigData().ipv4Gateway = null;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        // This serializer writes only version, message-id and set-request. The get-request and any
        // responses held by this instance are never sent. Null config fields are omitted, so only
        // values that were set go out.
        gsonBuilder.registerTypeAdapter(
                Discovery.class,
                (JsonSerializer<Discovery>) (Discovery src, Type typeOfSrc, JsonSerializationContext context) -> {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("version", "v2");
                    // The random id is written back into the Discovery object during
                    // serialization, so getMessageId returns the id of the packet just built.
                    // nextInt(Integer.MAX_VALUE) keeps it in 0 to 2147483646, never negative.
                    jsonObject.addProperty("message-id", src.messageId = new Random().nextInt(Integer.MAX_VALUE));

                    jsonObject.add("set-request", context.serialize(src.setRequest));
                    return jsonObject;
                }
        );

        Gson gson = gsonBuilder.create();
        String json = gson.toJson(this);
        LOGGER.log(Level.FINE, "set-request: {0}", json);

        byte buf[] = json.getBytes(StandardCharsets.UTF_8);
        return new DatagramPacket(buf, buf.length, HiDiscoveryV2Constants.MULTICAST_ADDRESS, HiDiscoveryV2Constants.PORT);
    }

    @Override
    public DatagramPacket buildGetPacket() {
        return createScanPacket(this);
    }

    /**
     * A fresh instance has no UUID, so this always yields the null get-request form.
     */
    static DatagramPacket createScanPacket() {
        return createScanPacket(new HiDiscoveryDeviceJSON());
    }

    private static DatagramPacket createScanPacket(HiDiscoveryDeviceJSON root) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls is what lets the null get-request below appear in the output at all. It
        // also applies to any null fields inside a serialized get-request.
        gsonBuilder.serializeNulls();
        gsonBuilder.setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(
                Discovery.class,
                (JsonSerializer<Discovery>) (Discovery src, Type typeOfSrc, JsonSerializationContext context) -> {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("version", "v2");
                    jsonObject.addProperty("message-id", src.messageId = new Random().nextInt(Integer.MAX_VALUE));

                    // Without a UUID the get-request is sent as an explicit JSON null. With a
                    // UUID, the get-request object carrying that UUID is sent instead.
                    jsonObject.add("get-request", src.getRequest.uuid == null ? JsonNull.INSTANCE : context.serialize(src.getRequest));

                    return jsonObject;
                }
        );

        Gson gson = gsonBuilder.create();
        String json = gson.toJson(root);

        LOGGER.log(Level.FINE, "get-request: {0}", json);

        byte buf[] = json.getBytes(StandardCharsets.UTF_8);
        return new DatagramPacket(buf, buf.length, HiDiscoveryV2Constants.MULTICAST_ADDRESS, HiDiscoveryV2Constants.PORT);
    }

    /**
     * Parses packet data and fill in device data.
     *
     * @param answerPacket The answer packet from the HiDiscovery device.
     * @param isSetResponse The packet is a set-response otherwise is a get-response.
     * @return a new device object, filled with the packets data.
     */
    @Override
    public HiDiscoveryDevice createFromAnswerPacket(DatagramPacket answerPacket, boolean isSetResponse) {
        // getData returns the whole receive buffer, not only getLength bytes. trim strips every
        // leading and trailing char at or below U+0020, which includes trailing NUL padding.
        String json = new String(answerPacket.getData(), StandardCharsets.UTF_8).trim();
        LOGGER.log(Level.FINE, "answer: {0}", json);

        // The operation subclass is chosen by the caller's flag, not by inspecting the packet.
        OperationDeserializer deserializer = new OperationDeserializer(isSetResponse ? SetResponse.class : GetResponse.class);

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Operation.class, deserializer)
                .create();

        HiDiscoveryDeviceJSON device = gson.fromJson(json, HiDiscoveryDeviceJSON.class);

        if (isSetResponse) {
// The HiDiscovery JSON packet contains no content for the set request,
// so we save all the needed data from the set request into the get response.
// This is done to keep the ip settings and UUID in the response.

            device.setUuid(getSetRequest().uuid);              //save UUID also.

            // On error no get-response is attached, so the sent config data is not copied into the
            // returned device.
            if (!device.hasError()) {
                device.discovery.getResponse = new GetResponse();
                // The ConfigData object is shared by reference, not copied. Later setters on this
                // instance's set-request also change what the returned device reports.
                device.discovery.getResponse.setConfigData(getSetRequest().getConfigData());

            }
        }

        return device.setReceivingAddress(answerPacket.getSocketAddress());
    }

    /**
     * Parses packet data and fill in device data.
     *
     * @param getRequest The get request packet from the HiDiscovery device.
     * @return a new device object, filled with the packets data.
     */
    static HiDiscoveryDeviceJSON createFromGetRequestPacket(DatagramPacket getRequest) {
        String json = new String(getRequest.getData(), StandardCharsets.UTF_8).trim();
        LOGGER.log(Level.FINE, "get-request: {0}", json);

        Gson gson = new GsonBuilder()
                .create();

        // Plain Gson without the Operation adapter; the packet's keys map directly onto the
        // annotated fields.
        return gson.fromJson(json, HiDiscoveryDeviceJSON.class);
    }

    private static class OperationDeserializer implements JsonDeserializer<Operation> {

        private final Gson gson;
        private final Class<? extends Operation> operation;

        public OperationDeserializer(Class<? extends Operation> operationType) {
            this.operation = operationType;
            gson = new Gson();
        }

        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // typeOfT is ignored; this always builds the subclass fixed at construction, using a
            // fresh Gson with no custom adapters.
            return gson.fromJson(json.getAsJsonObject(), operation);
        }
    }

    public static class ConfigData {

        @SerializedName("system_name")
        private String systemName;
        @SerializedName("network_protocol")
        private String networkProtocol;
        @SerializedName("ipv4_address")
        private String ipv4Address;
        @SerializedName("ipv4_netmask")
        private String ipv4NetMask;
        @SerializedName("ipv4_gateway")
        private String ipv4Gateway;
        private Boolean signaling;
    }

    public static class Operation {

    }

    public static class GetRequest extends Operation {

        protected String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

    }

    public static class SetRequest extends Operation {

        private String uuid;

        @SerializedName("config-data")
        private final ConfigData configData = new ConfigData();

        public String getUuid() {
            return uuid;
        }

        public SetRequest setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public ConfigData getConfigData() {
            return configData;
        }
    }

    public static class GetResponse extends Operation {

        @SerializedName("config-data")
        private ConfigData configData;
        @SerializedName("operational-data")
        private OperationalData operationalData;

        public ConfigData getConfigData() {
            return configData;
        }

        public void setConfigData(ConfigData configurationObjects) {
            this.configData = configurationObjects;
        }

        public OperationalData getOperationalData() {
            return operationalData;
        }
    }

    public static class OperationalData {

        private String uuid;

        @SerializedName("discovery_mode")
        private String discoveryMode;
        @SerializedName("mac_address")
        private String macAddress;
        @SerializedName("interface_type")
        private String interfaceType;
        @SerializedName("vendor_name")
        private String vendorName;
        @SerializedName("software_version")
        private String softwareVersion;
        @SerializedName("product_description")
        private String productDescription;
        @SerializedName("link_local_ipv6_address")
        private String ipv6LinkLocalAddress;
        /**
         * This is primitive, so an absent password_change key reads as false. isPasswordChange
         * returns null only when the response or its operational data is missing.
         */
        @SerializedName("password_change")
        private boolean passwordChange;
    }

    public static class SetResponse extends Operation {

        private String ok;
        private String error;

        public boolean hasError() {
            return error != null;
        }

        public String getError() {
            return error;
        }

    }

    private static class Discovery {

        private String getUuid() {
            // UUID priority is a get-response's operational data first, then the get-request, then
            // the set-request.
            return getResponse != null && getResponse.operationalData != null ? getResponse.operationalData.uuid
                    : getRequest.uuid != null ? getRequest.uuid : setRequest.uuid;
        }

        /**
         * Called by HiDiscovery device from a response.
         *
         * @param uuid
         */
        private void setUuid(String uuid) {
            getRequest.setUuid(uuid);
            // Both requests get the UUID, so either packet type carries it and the fallback in
            // getUuid finds it.
            setRequest.setUuid(uuid);  // Must be set to be consistent.
        }

        private ConfigData configData() {
            // Before any get-response with config data exists, the config getters return the
            // set-request values. A value read back is then the one that will be sent.
            return getResponse != null && getResponse.configData != null ? getResponse.configData : setRequest.configData;
        }

        private final String version = "v2";

        @SerializedName("message-id")
        private Integer messageId;

        @SerializedName("set-response")
        private SetResponse setResponse;

        @SerializedName("get-response")
        private GetResponse getResponse;

        @SerializedName("get-request")
        private final GetRequest getRequest = new GetRequest();

        @SerializedName("set-request")
        private final SetRequest setRequest = new SetRequest();

        public Integer getMessageId() {
            return messageId;
        }

        public SetResponse getSetResponse() {
            return setResponse;
        }

        public GetResponse getGetResponse() {
            return getResponse;
        }

        public SetRequest getSetRequest() {
            return setRequest;
        }

    }

}

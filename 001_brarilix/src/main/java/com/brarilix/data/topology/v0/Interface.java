/*
 * Holds one network interface entry of the version 0 topology document as a Jackson-mapped bean,
 * with JSON properties bound through the annotated getters and setters. The nested InterfaceType
 * enum translates between its constants and the camel-case strings used in the JSON. The
 * constraints on the fields (@NotNull on id, @Valid on the nested properties) take effect only
 * when a Bean Validation validator is run on an instance; reading JSON alone does not enforce
 * them. equals and hashCode cover the same five fields, which keeps them consistent for sets and
 * map keys.
 */
package com.brarilix.data.topology.v0;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields are left out of the written JSON rather than emitted as null, and the order below
 * fixes the key order on output; an instance with only id "eth0" set serializes as {"id":"eth0"}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
  "id",
  "label",
  "interfaceType",
  "interfaceIndex",
  "interfaceProperties"
})
public class Interface {

  // Required identifier by which the rest of the document refers to this interface; the
  // constructor and setter both accept null, and nothing in this class checks uniqueness, so both
  // rules hold only as far as validation or the caller enforces them.
  @JsonProperty("id")
  @JsonPropertyDescription(
      "An unique identifier for an interface. This identifier has to be unique for all interaces within this document and may be used as the reference.")
  @NotNull
  private String id;

  // Optional free text, omitted from output when null.
  @JsonProperty("label")
  private String label;

  // Written and read through InterfaceType.value() and fromValue(), so the JSON carries strings
  // such as "ethernetCsmacd" rather than the constant name, and an unrecognized string makes
  // reading fail.
  @JsonProperty("interfaceType")
  @JsonPropertyDescription(
      "The IANA interface type. Right now only ethernet and other are supported. https://www.iana.org/assignments/ianaiftype-mib/ianaiftype-mib")
  private InterfaceType interfaceType;

  // Boxed so that an absent index stays null and is omitted from output instead of defaulting to
  // 0.
  @JsonProperty("interfaceIndex")
  @JsonPropertyDescription("The interface index from the interface data model")
  private Integer interfaceIndex;

  // @Valid makes a validator descend into the nested object and check its own constraints; a null
  // value has nothing to cascade into and passes.
  @JsonProperty("interfaceProperties")
  @Valid
  private InterfaceProperties interfaceProperties;

  /** No args constructor for use in serialization */
  public Interface() {}

  // Sets only the required id; every other field starts null and is therefore left out when
  // serialized.
  public Interface(String id) {
    this.id = id;
  }

  /**
   * An unique identifier for an interface. This identifier has to be unique for all interaces
   * within this document and may be used as the reference.
   */
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  /**
   * An unique identifier for an interface. This identifier has to be unique for all interaces
   * within this document and may be used as the reference.
   */
  @JsonProperty("id")
  public void setId(String id) {
    // Replacing the id changes hashCode, so an instance already stored in a HashSet or as a
    // HashMap key can no longer be found after this call; the same holds for every setter below.
    this.id = id;
  }

  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  @JsonProperty("label")
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * The IANA interface type. Right now only ethernet and other are supported.
   * https://www.iana.org/assignments/ianaiftype-mib/ianaiftype-mib
   */
  @JsonProperty("interfaceType")
  public InterfaceType getInterfaceType() {
    return interfaceType;
  }

  /**
   * The IANA interface type. Right now only ethernet and other are supported.
   * https://www.iana.org/assignments/ianaiftype-mib/ianaiftype-mib
   */
  @JsonProperty("interfaceType")
  public void setInterfaceType(InterfaceType interfaceType) {
    this.interfaceType = interfaceType;
  }

  /**
   * The interface index from the interface data model
   */
  @JsonProperty("interfaceIndex")
  public Integer getInterfaceIndex() {
    return interfaceIndex;
  }

  /**
   * The interface index from the interface data model
   */
  @JsonProperty("interfaceIndex")
  public void setInterfaceIndex(Integer interfaceIndex) {
    this.interfaceIndex = interfaceIndex;
  }

  @JsonProperty("interfaceProperties")
  public InterfaceProperties getInterfaceProperties() {
    return interfaceProperties;
  }

  @JsonProperty("interfaceProperties")
  public void setInterfaceProperties(InterfaceProperties interfaceProperties) {
    // Stores the given reference as is, so later changes to that object show up in this instance's
    // equals, hashCode and toString.
    this.interfaceProperties = interfaceProperties;
  }

  // Builds ClassName@identityHash[field=value,...] with each null shown as <null>; with only id
  // "eth0" set it yields
  // com.brarilix.data.topology.v0.Interface@<hex>[id=eth0,label=<null>,interfaceType=<null>,interfaceIndex=<null>,interfaceProperties=<null>].
  // The hex part comes from System.identityHashCode, not hashCode, so it differs between instances
  // that are equal.
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(Interface.class.getName())
        .append('@')
        .append(Integer.toHexString(System.identityHashCode(this)))
        .append('[');
    sb.append("id");
    sb.append('=');
    sb.append(((this.id == null) ? "<null>" : this.id));
    sb.append(',');
    sb.append("label");
    sb.append('=');
    sb.append(((this.label == null) ? "<null>" : this.label));
    sb.append(',');
    sb.append("interfaceType");
    sb.append('=');
    // The type prints through InterfaceType.toString, which gives its JSON string such as
    // ethernetCsmacd.
    sb.append(((this.interfaceType == null) ? "<null>" : this.interfaceType));
    sb.append(',');
    sb.append("interfaceIndex");
    sb.append('=');
    sb.append(((this.interfaceIndex == null) ? "<null>" : this.interfaceIndex));
    sb.append(',');
    sb.append("interfaceProperties");
    sb.append('=');
    sb.append(((this.interfaceProperties == null) ? "<null>" : this.interfaceProperties));
    sb.append(',');
    // Swaps the comma left after the last field for the closing bracket.
    if (sb.charAt((sb.length() - 1)) == ',') {
      sb.setCharAt((sb.length() - 1), ']');
    } else {
      sb.append(']');
    }
    return sb.toString();
  }

  // Folds the five fields in a fixed order with multiplier 31, a null field counting as 0; with
  // every field null the result is 31^5 = 28629151. It reads the same fields as equals, so equal
  // objects get equal hashes.
  @Override
  public int hashCode() {
    int result = 1;
    result = ((result * 31) + ((this.interfaceProperties == null) ? 0 : this.interfaceProperties.hashCode()));
    // Enum hashCode is identity-based, so once interfaceType is set the result can differ from one
    // JVM run to the next and should not be stored or compared across runs.
    result = ((result * 31) + ((this.interfaceType == null) ? 0 : this.interfaceType.hashCode()));
    result = ((result * 31) + ((this.interfaceIndex == null) ? 0 : this.interfaceIndex.hashCode()));
    result = ((result * 31) + ((this.id == null) ? 0 : this.id.hashCode()));
    result = ((result * 31) + ((this.label == null) ? 0 : this.label.hashCode()));
    return result;
  }

  // The identity check is a shortcut; instanceof also rejects null, and it accepts subclass
  // instances, which are then compared on these five fields alone.
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if ((other instanceof Interface) == false) {
      return false;
    }
    Interface rhs = ((Interface) other);
    // Each field matches when both references are the same, which covers both being null, or when
    // the left one is non-null and equals the right; because equals follows the reference check,
    // Integer indexes outside the small cached range still compare by value.
    return (((((((this.interfaceProperties == rhs.interfaceProperties) ||
          ((this.interfaceProperties != null) && this.interfaceProperties.equals(rhs.interfaceProperties)))
          && ((this.interfaceType == rhs.interfaceType) ||
              ((this.interfaceType != null) && this.interfaceType.equals(rhs.interfaceType)))) &&
          ((this.interfaceIndex == rhs.interfaceIndex) ||
              ((this.interfaceIndex != null) && this.interfaceIndex.equals(rhs.interfaceIndex)))) &&
          ((this.id == rhs.id) || ((this.id != null) && this.id.equals(rhs.id)))) &&
          ((this.label == rhs.label) || ((this.label != null) && this.label.equals(rhs.label)))));
  }

  // Maps each constant to the exact string used in JSON; the constant name is only a Java
  // identifier formed from it, as IF_GSN for "if-gsn", so conversion must go through value() and
  // fromValue(), since Enum.valueOf would expect the constant name instead.
  public enum InterfaceType {

    /**
     * A new constant needs only a new entry in this list, since the static block registers every
     * constant for lookup by its string.
     */
    OTHER("other"),
    REGULAR_1822("regular1822"),
    HDH_1822("hdh1822"),
    DDN_X_25("ddnX25"),
    RFC_877_X_25("rfc877x25"),
    ETHERNET_CSMACD("ethernetCsmacd"),
    ISO_88023_CSMACD("iso88023Csmacd"),
    ISO_88024_TOKEN_BUS("iso88024TokenBus"),
    ISO_88025_TOKEN_RING("iso88025TokenRing"),
    ISO_88026_MAN("iso88026Man"),
    STAR_LAN("starLan"),
    PROTEON_10_MBIT("proteon10Mbit"),
    PROTEON_80_MBIT("proteon80Mbit"),
    HYPERCHANNEL("hyperchannel"),
    FDDI("fddi"),
    LAPB("lapb"),
    SDLC("sdlc"),
    DS_1("ds1"),
    E_1("e1"),
    BASIC_ISDN("basicISDN"),
    PRIMARY_ISDN("primaryISDN"),
    PROP_POINT_TO_POINT_SERIAL("propPointToPointSerial"),
    PPP("ppp"),
    SOFTWARE_LOOPBACK("softwareLoopback"),
    EON("eon"),
    ETHERNET_3_MBIT("ethernet3Mbit"),
    NSIP("nsip"),
    SLIP("slip"),
    ULTRA("ultra"),
    DS_3("ds3"),
    SIP("sip"),
    FRAME_RELAY("frameRelay"),
    RS_232("rs232"),
    PARA("para"),
    ARCNET("arcnet"),
    ARCNET_PLUS("arcnetPlus"),
    ATM("atm"),
    MIOX_25("miox25"),
    SONET("sonet"),
    X_25_PLE("x25ple"),
    ISO_88022_LLC("iso88022llc"),
    LOCAL_TALK("localTalk"),
    SMDS_DXI("smdsDxi"),
    FRAME_RELAY_SERVICE("frameRelayService"),
    V_35("v35"),
    HSSI("hssi"),
    HIPPI("hippi"),
    MODEM("modem"),
    AAL_5("aal5"),
    SONET_PATH("sonetPath"),
    SONET_VT("sonetVT"),
    SMDS_ICIP("smdsIcip"),
    PROP_VIRTUAL("propVirtual"),
    PROP_MULTIPLEXOR("propMultiplexor"),
    IEEE_80212("ieee80212"),
    FIBRE_CHANNEL("fibreChannel"),
    HIPPI_INTERFACE("hippiInterface"),
    FRAME_RELAY_INTERCONNECT("frameRelayInterconnect"),
    AFLANE_8023("aflane8023"),
    AFLANE_8025("aflane8025"),
    CCT_EMUL("cctEmul"),
    FAST_ETHER("fastEther"),
    ISDN("isdn"),
    V_11("v11"),
    V_36("v36"),
    G_703_AT_64_K("g703at64k"),
    G_703_AT_2_MB("g703at2mb"),
    QLLC("qllc"),
    FAST_ETHER_FX("fastEtherFX"),
    CHANNEL("channel"),
    IEEE_80211("ieee80211"),
    IBM_370_PAR_CHAN("ibm370parChan"),
    ESCON("escon"),
    DLSW("dlsw"),
    ISDNS("isdns"),
    ISDNU("isdnu"),
    LAPD("lapd"),
    IP_SWITCH("ipSwitch"),
    RSRB("rsrb"),
    ATM_LOGICAL("atmLogical"),
    DS_0("ds0"),
    DS_0_BUNDLE("ds0Bundle"),
    BSC("bsc"),
    ASYNC("async"),
    CNR("cnr"),
    ISO_88025_DTR("iso88025Dtr"),
    EPLRS("eplrs"),
    ARAP("arap"),
    PROP_CNLS("propCnls"),
    HOST_PAD("hostPad"),
    TERM_PAD("termPad"),
    FRAME_RELAY_MPI("frameRelayMPI"),
    X_213("x213"),
    ADSL("adsl"),
    RADSL("radsl"),
    SDSL("sdsl"),
    VDSL("vdsl"),
    ISO_88025_CRFP_INT("iso88025CRFPInt"),
    MYRINET("myrinet"),
    VOICE_EM("voiceEM"),
    VOICE_FXO("voiceFXO"),
    VOICE_FXS("voiceFXS"),
    VOICE_ENCAP("voiceEncap"),
    VOICE_OVER_IP("voiceOverIp"),
    ATM_DXI("atmDxi"),
    ATM_FUNI("atmFuni"),
    ATM_IMA("atmIma"),
    PPP_MULTILINK_BUNDLE("pppMultilinkBundle"),
    IP_OVER_CDLC("ipOverCdlc"),
    IP_OVER_CLAW("ipOverClaw"),
    STACK_TO_STACK("stackToStack"),
    VIRTUAL_IP_ADDRESS("virtualIpAddress"),
    MPC("mpc"),
    IP_OVER_ATM("ipOverAtm"),
    ISO_88025_FIBER("iso88025Fiber"),
    TDLC("tdlc"),
    GIGABIT_ETHERNET("gigabitEthernet"),
    HDLC("hdlc"),
    LAPF("lapf"),
    V_37("v37"),
    X_25_MLP("x25mlp"),
    X_25_HUNT_GROUP("x25huntGroup"),
    TRANSP_HDLC("transpHdlc"),
    INTERLEAVE("interleave"),
    FAST("fast"),
    IP("ip"),
    DOCS_CABLE_MACLAYER("docsCableMaclayer"),
    DOCS_CABLE_DOWNSTREAM("docsCableDownstream"),
    DOCS_CABLE_UPSTREAM("docsCableUpstream"),
    A_12_MPP_SWITCH("a12MppSwitch"),
    TUNNEL("tunnel"),
    COFFEE("coffee"),
    CES("ces"),
    ATM_SUB_INTERFACE("atmSubInterface"),
    L_2_VLAN("l2vlan"),
    L_3_IPVLAN("l3ipvlan"),
    L_3_IPXVLAN("l3ipxvlan"),
    DIGITAL_POWERLINE("digitalPowerline"),
    MEDIA_MAIL_OVER_IP("mediaMailOverIp"),
    DTM("dtm"),
    DCN("dcn"),
    IP_FORWARD("ipForward"),
    MSDSL("msdsl"),
    IEEE_1394("ieee1394"),
    IF_GSN("if-gsn"),
    DVB_RCC_MAC_LAYER("dvbRccMacLayer"),
    DVB_RCC_DOWNSTREAM("dvbRccDownstream"),
    DVB_RCC_UPSTREAM("dvbRccUpstream"),
    ATM_VIRTUAL("atmVirtual"),
    MPLS_TUNNEL("mplsTunnel"),
    SRP("srp"),
    VOICE_OVER_ATM("voiceOverAtm"),
    VOICE_OVER_FRAME_RELAY("voiceOverFrameRelay"),
    IDSL("idsl"),
    COMPOSITE_LINK("compositeLink"),
    SS_7_SIG_LINK("ss7SigLink"),
    PROP_WIRELESS_P_2_P("propWirelessP2P"),
    FR_FORWARD("frForward"),
    RFC_1483("rfc1483"),
    USB("usb"),
    IEEE_8023_AD_LAG("ieee8023adLag"),
    BGPPOLICYACCOUNTING("bgppolicyaccounting"),
    FRF_16_MFR_BUNDLE("frf16MfrBundle"),
    H_323_GATEKEEPER("h323Gatekeeper"),
    H_323_PROXY("h323Proxy"),
    MPLS("mpls"),
    MF_SIG_LINK("mfSigLink"),
    HDSL_2("hdsl2"),
    SHDSL("shdsl"),
    DS_1_FDL("ds1FDL"),
    POS("pos"),
    DVB_ASI_IN("dvbAsiIn"),
    DVB_ASI_OUT("dvbAsiOut"),
    PLC("plc"),
    NFAS("nfas"),
    TR_008("tr008"),
    GR_303_RDT("gr303RDT"),
    GR_303_IDT("gr303IDT"),
    ISUP("isup"),
    PROP_DOCS_WIRELESS_MACLAYER("propDocsWirelessMaclayer"),
    PROP_DOCS_WIRELESS_DOWNSTREAM("propDocsWirelessDownstream"),
    PROP_DOCS_WIRELESS_UPSTREAM("propDocsWirelessUpstream"),
    HIPERLAN_2("hiperlan2"),
    PROP_BW_AP_2_MP("propBWAp2Mp"),
    SONET_OVERHEAD_CHANNEL("sonetOverheadChannel"),
    DIGITAL_WRAPPER_OVERHEAD_CHANNEL("digitalWrapperOverheadChannel"),
    AAL_2("aal2"),
    RADIO_MAC("radioMAC"),
    ATM_RADIO("atmRadio"),
    IMT("imt"),
    MVL("mvl"),
    REACH_DSL("reachDSL"),
    FR_DLCI_END_PT("frDlciEndPt"),
    ATM_VCI_END_PT("atmVciEndPt"),
    OPTICAL_CHANNEL("opticalChannel"),
    OPTICAL_TRANSPORT("opticalTransport"),
    PROP_ATM("propAtm"),
    VOICE_OVER_CABLE("voiceOverCable"),
    INFINIBAND("infiniband"),
    TE_LINK("teLink"),
    Q_2931("q2931"),
    VIRTUAL_TG("virtualTg"),
    SIP_TG("sipTg"),
    SIP_SIG("sipSig"),
    DOCS_CABLE_UPSTREAM_CHANNEL("docsCableUpstreamChannel"),
    ECONET("econet"),
    PON_155("pon155"),
    PON_622("pon622"),
    BRIDGE("bridge"),
    LINEGROUP("linegroup"),
    VOICE_EMFGD("voiceEMFGD"),
    VOICE_FGDEANA("voiceFGDEANA"),
    VOICE_DID("voiceDID"),
    MPEG_TRANSPORT("mpegTransport"),
    SIX_TO_FOUR("sixToFour"),
    GTP("gtp"),
    PDN_ETHER_LOOP_1("pdnEtherLoop1"),
    PDN_ETHER_LOOP_2("pdnEtherLoop2"),
    OPTICAL_CHANNEL_GROUP("opticalChannelGroup"),
    HOMEPNA("homepna"),
    GFP("gfp"),
    CISCO_IS_LVLAN("ciscoISLvlan"),
    ACTELIS_META_LOOP("actelisMetaLOOP"),
    FCIP_LINK("fcipLink"),
    RPR("rpr"),
    QAM("qam"),
    LMP("lmp"),
    CBL_VECTA_STAR("cblVectaStar"),
    DOCS_CABLE_M_CMTS_DOWNSTREAM("docsCableMCmtsDownstream"),
    ADSL_2("adsl2"),
    MAC_SEC_CONTROLLED_IF("macSecControlledIF"),
    MAC_SEC_UNCONTROLLED_IF("macSecUncontrolledIF"),
    AVICI_OPTICAL_ETHER("aviciOpticalEther"),
    ATMBOND("atmbond"),
    VOICE_FGDOS("voiceFGDOS"),
    MOCA_VERSION_1("mocaVersion1"),
    IEEE_80216_WMAN("ieee80216WMAN"),
    ADSL_2_PLUS("adsl2plus"),
    DVB_RCS_MAC_LAYER("dvbRcsMacLayer"),
    DVB_TDM("dvbTdm"),
    DVB_RCS_TDMA("dvbRcsTdma"),
    X_86_LAPS("x86Laps"),
    WWAN_PP("wwanPP"),
    WWAN_PP_2("wwanPP2"),
    VOICE_EBS("voiceEBS"),
    IF_PW_TYPE("ifPwType"),
    ILAN("ilan"),
    PIP("pip"),
    ALU_ELP("aluELP"),
    GPON("gpon"),
    VDSL_2("vdsl2"),
    CAPWAP_DOT_11_PROFILE("capwapDot11Profile"),
    CAPWAP_DOT_11_BSS("capwapDot11Bss"),
    CAPWAP_WTP_VIRTUAL_RADIO("capwapWtpVirtualRadio"),
    BITS("bits"),
    DOCS_CABLE_UPSTREAM_RF_PORT("docsCableUpstreamRfPort"),
    CABLE_DOWNSTREAM_RF_PORT("cableDownstreamRfPort"),
    VMWARE_VIRTUAL_NIC("vmwareVirtualNic"),
    IEEE_802154("ieee802154"),
    OTN_ODU("otnOdu"),
    OTN_OTU("otnOtu"),
    IF_VFI_TYPE("ifVfiType"),
    G_9981("g9981"),
    G_9982("g9982"),
    G_9983("g9983"),
    ALU_EPON("aluEpon"),
    ALU_EPON_ONU("aluEponOnu"),
    ALU_EPON_PHYSICAL_UNI("aluEponPhysicalUni"),
    ALU_EPON_LOGICAL_LINK("aluEponLogicalLink"),
    ALU_GPON_ONU("aluGponOnu"),
    ALU_GPON_PHYSICAL_UNI("aluGponPhysicalUni"),
    VMWARE_NIC_TEAM("vmwareNicTeam"),
    DOCS_OFDM_DOWNSTREAM("docsOfdmDownstream"),
    DOCS_OFDMA_UPSTREAM("docsOfdmaUpstream"),
    GFAST("gfast"),
    SDCI("sdci"),
    XBOX_WIRELESS("xboxWireless"),
    FASTDSL("fastdsl"),
    DOCS_CABLE_SCTE_55_D_1_FWD_OOB("docsCableScte55d1FwdOob"),
    DOCS_CABLE_SCTE_55_D_1_RET_OOB("docsCableScte55d1RetOob"),
    DOCS_CABLE_SCTE_55_D_2_DS_OOB("docsCableScte55d2DsOob"),
    DOCS_CABLE_SCTE_55_D_2_US_OOB("docsCableScte55d2UsOob"),
    DOCS_CABLE_NDF("docsCableNdf"),
    DOCS_CABLE_NDR("docsCableNdr"),
    PTM("ptm"),
    GHN("ghn"),
    OTN_OTSI("otnOtsi"),
    OTN_OTUC("otnOtuc"),
    OTN_ODUC("otnOduc"),
    OTN_OTSIG("otnOtsig"),
    MICROWAVE_CARRIER_TERMINATION("microwaveCarrierTermination"),
    MICROWAVE_RADIO_LINK_TERMINAL("microwaveRadioLinkTerminal"),
    IEEE_8021_AX_DRNI("ieee8021axDrni"),
    AX_25("ax25"),
    IEEE_19061_NANOCOM("ieee19061nanocom"),
    CPRI("cpri"),
    OMNI("omni"),
    ROE("roe"),
    P_2_P_OVER_LAN("p2pOverLan");
    /**
     * The JSON string for this constant, fixed in the constructor.
     */
    private final String value;
    /**
     * Reverse lookup from JSON string to constant, filled once when the enum class initializes and
     * only read afterwards.
     */
    private final static Map<String, InterfaceType> CONSTANTS = new HashMap<String, InterfaceType>();

    static {
      // Enum constants are created before any other static initializer runs, so values() is
      // complete here; this block must stay after the map's initializer because static
      // initializers run top to bottom.
      for (InterfaceType c: values()) {
        // A later constant with the same string would overwrite an earlier one here, leaving the
        // earlier one unreachable through fromValue.
        CONSTANTS.put(c.value, c);
      }
    }

    private InterfaceType(String value) {
      this.value = value;
    }

    /**
     * Returns the JSON string rather than the constant name, so string concatenation and
     * Interface.toString show, for example, ethernetCsmacd.
     */
    @Override
    public String toString() {
      return this.value;
    }

    @JsonValue
    public String value() {
      return this.value;
    }

    /**
     * Jackson calls this when reading an interfaceType string. The match is exact and
     * case-sensitive: "ethernetCsmacd" gives ETHERNET_CSMACD, while "EthernetCsmacd" or the
     * constant name "ETHERNET_CSMACD" throws.
     */
    @JsonCreator
    public static InterfaceType fromValue(String value) {
      InterfaceType constant = CONSTANTS.get(value);
      // An unknown string ends here, and so does null, because the map holds no null key and get
      // returns null for it; the IllegalArgumentException carries the input as its message and
      // makes deserialization of the document fail.
      if (constant == null) {
        throw new IllegalArgumentException(value);
      } else {
        return constant;
      }
    }

  }

}

/*
 * Serves as the common supertype of the function-block DTOs so that Jackson can write and read
 * them polymorphically through one declared type.
 */
package com.brarilix.southbound.functionblocks;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareDto;
import com.brarilix.southbound.functionblocks.certificate.CertificateDto;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusDto;
import com.brarilix.southbound.functionblocks.fpc.FpcDto;
import com.brarilix.southbound.functionblocks.hidiscoverymode.HiDiscoveryModeDto;
import com.brarilix.southbound.functionblocks.ipv4.Ipv4Dto;
import com.brarilix.southbound.functionblocks.reboot.RebootDto;
import com.brarilix.southbound.functionblocks.secureboot.SecureBootDto;
import com.brarilix.southbound.functionblocks.signaling.SignalingDto;
import com.brarilix.southbound.functionblocks.systemgroup.SystemGroupDto;
import com.brarilix.southbound.functionblocks.systemname.SystemNameDto;
import com.brarilix.southbound.functionblocks.tempipv4.TempIpv4Dto;
import com.brarilix.southbound.functionblocks.uploadcli.CLIDto;
import com.brarilix.southbound.functionblocks.uploadfirmware.FirmwareDto;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SignalingDto.class),
        @JsonSubTypes.Type(value = SystemNameDto.class),
        @JsonSubTypes.Type(value = Ipv4Dto.class),
        @JsonSubTypes.Type(value = FpcDto.class),
        @JsonSubTypes.Type(value = CertificateDto.class),
        @JsonSubTypes.Type(value = SystemGroupDto.class),
        @JsonSubTypes.Type(value = HiDiscoveryModeDto.class),
        @JsonSubTypes.Type(value = TempIpv4Dto.class),
        @JsonSubTypes.Type(value = CLIDto.class),
        @JsonSubTypes.Type(value = FirmwareDto.class),
        @JsonSubTypes.Type(value = RebootDto.class),
        @JsonSubTypes.Type(value = FirmwareStatusDto.class),
        @JsonSubTypes.Type(value = AllowUnsignedFirmwareDto.class),
        @JsonSubTypes.Type(value = SecureBootDto.class)
})
public interface BaseDto {
}

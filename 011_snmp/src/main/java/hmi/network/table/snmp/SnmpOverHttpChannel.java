package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.ClientChannelAdapter;
import hmi.network.mib.table.MibMessage;
import hmi.network.mib.table.Request;
import hmi.network.mib.table.RequestCallback;
import hmi.network.mib.table.Response;
import hmi.network.snmp.Message;
import hmi.network.snmp.MessageV3;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;
import hmi.network.snmp.usm.USM;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

/**
 * SNMPv3 tunnelled through an HTTP client channel of the device's web server, after its login.
 * Every SNMP message travels as the body of one HTTP POST to the URI <b>/snmp</b>
 * (content-type application/octet-stream, the BER bytes of the message); the reply's body is
 * the BER bytes of the answer. The http channel is handed the message that the request builder
 * makes of the BER bytes ({@link #setRequestBuilder}: the caller, which knows the http channel,
 * builds that POST); without one, a MibMessage whose data are the BER bytes.
 * <p>
 * The channel signs every SNMPv3 message itself, with the user and authentication password set
 * here (HMAC-MD5-96, no privacy), whatever the message's USM holds. The device's engine is
 * discovered with the first request, and a Report usmStatsUnknownEngineIDs or
 * usmStatsNotInTimeWindows leads to one resend with the reported engine. Any other Report is
 * answered as authorizationError(16), so a caller sees an error, never an empty result.
 */
@GwtIncompatible
public class SnmpOverHttpChannel extends ClientChannelAdapter {
  /** The HTTP URI of the tunnel. */
  public static final String URI = "/snmp";

  private static final Oid USM_STATS_NOT_IN_TIME_WINDOWS = new Oid("1.3.6.1.6.3.15.1.1.2");

  private static final Oid USM_STATS_UNKNOWN_ENGINE_IDS = new Oid("1.3.6.1.6.3.15.1.1.4");

  private static final int REPORT = 0xA8;

  private static final int AUTHORIZATION_ERROR = 16;

  private final ClientChannel http;

  private String username;

  private byte[] authenticationPassword;

  /** The device's engine: ID, boots, time and when the time was taken; null until discovered. */
  private byte[] engineId;

  private int engineBoots;

  private int engineTime;

  private long syncedAt;

  private Function<byte[], MibMessage> requestBuilder = data -> () -> data;

  public SnmpOverHttpChannel(ClientChannel http) {
    this.http = http;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setAuthenticationPassword(byte[] authenticationPassword) {
    this.authenticationPassword = authenticationPassword;
  }

  /** Sets how the BER bytes of a message become the http channel's request (POST {@link #URI}). */
  public void setRequestBuilder(Function<byte[], MibMessage> requestBuilder) {
    this.requestBuilder = requestBuilder;
  }

  @Override
  protected void send(MibMessage message, RequestCallback callback) {
    SnmpMessage request = (SnmpMessage) message;
    CompletableFuture<Void> ready = CompletableFuture.completedFuture(null);

    if (request.msg instanceof MessageV3 && engineId == null) {
      // discovery: an unauthenticated request without engine ID is answered by a Report that
      // names the engine
      ready = exchange(new MessageV3(new NonTrapPDU(160))).thenAccept(report -> setEngine(((MessageV3) report).getUSM()));
    }
    ready.thenCompose(v -> exchange(request.msg)).thenCompose(answer -> resendOnEngineReport(request.msg, answer))
        .thenAccept(answer -> callback.onResponseReceived(new Request(request), new Response(new SnmpMessage(answer, request.address))))
        .exceptionally(ex -> {
          callback.onError(new Request(request), (Exception) (ex instanceof CompletionException ? ex.getCause() : ex));
          return null;
        });
  }

  private CompletableFuture<Message> resendOnEngineReport(Message sent, Message answer) {
    Oid report = getReport(answer);

    if (report != null && (report.beginsWith(USM_STATS_UNKNOWN_ENGINE_IDS) || report.beginsWith(USM_STATS_NOT_IN_TIME_WINDOWS))) {
      setEngine(((MessageV3) answer).getUSM());
      return exchange(sent).thenApply(this::reportAsError);
    }
    return CompletableFuture.completedFuture(reportAsError(answer));
  }

  private Message reportAsError(Message answer) {
    if (getReport(answer) != null) {
      answer.getNonTrapPDU().setErrorStatus(AUTHORIZATION_ERROR);
    }
    return answer;
  }

  /** The name of a Report's first binding, null for any other answer. */
  private static Oid getReport(Message answer) {
    List<VarBind> vbs = answer.getNonTrapPDU().getVarBindList();

    return answer.getNonTrapPDU().getType() == REPORT && !vbs.isEmpty() ? vbs.get(0).getName() : null;
  }

  private void setEngine(USM usm) {
    engineId = usm.getAuthoritativeEngineId();
    engineBoots = usm.getEngineBoots();
    engineTime = usm.getEngineTime();
    syncedAt = System.nanoTime();
  }

  /**
   * Signs a v3 message with this channel's user, posts it and decodes the answer; a v3 answer's
   * digest is checked.
   */
  private CompletableFuture<Message> exchange(Message msg) {
    byte[] data;

    try {
      if (msg instanceof MessageV3 && engineId != null) {
        MessageV3 v3 = (MessageV3) msg;
        USM usm = v3.getUSM();
        usm.setMsgUserName(OctetString.valueOf(username));
        usm.setAuthentication("MD5");
        usm.setPrivacy("");
        usm.setAuthenticationPassword(authenticationPassword);
        usm.setAuthoritativeEngine(engineId, engineBoots, engineTime + (int) ((System.nanoTime() - syncedAt) / 1_000_000_000L));
      }
      data = msg.toCodedByteBuffer();
    } catch (SnmpException e) {
      return CompletableFuture.failedFuture(e);
    }
    return http.executeAsync(requestBuilder.apply(data)).thenApply(response -> {
      try {
        byte[] body = response.getMibMessage().getData();
        Message answer = Message.parseCodedData(body, body.length);

        if (answer instanceof MessageV3 && msg instanceof MessageV3 && engineId != null) {
          ((MessageV3) answer).unprotect(((MessageV3) msg).getUSM());
        }
        return answer;
      } catch (IOException | SnmpException e) {
        throw new CompletionException(e);
      }
    });
  }

  /**
   * Closes the http channel, with its logout.
   */
  @Override
  public void close(AsyncCallback<Void> callback) {
    http.close(callback);
  }
}

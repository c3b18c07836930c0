// Stand-in for the host platform: a fluent description of an event, stored by DbFacade.saveEvt.
package z9.db;

import java.util.Date;

import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtPartitionRef;

public class EvtBuilder {
    private final EvtCode evtCode;
    private Date date;
    private Integer devUnid;
    private String devExternalId;
    private Integer accountUnid;
    private Integer partitionUnid;
    private Integer credUnid;
    private Integer credHolderUnid;
    private String data;

    public EvtBuilder(EvtCode evtCode) {
        this.evtCode = evtCode;
    }

    public EvtBuilder evtDevRef(EvtDevRef ref) {
        devUnid = ref.getUnid();
        devExternalId = ref.getExternalId();
        return this;
    }

    public EvtBuilder dev(Dev dev) {
        devUnid = dev.getUnid();
        devExternalId = dev.getExternalId();
        if (dev.getAccount() != null) {
            accountUnid = dev.getAccount().getUnid();
        }
        if (dev.getPartition() != null) {
            partitionUnid = dev.getPartition().getUnid();
        }
        return this;
    }

    public EvtBuilder evtAccountRef(EvtAccountRef ref) {
        accountUnid = ref == null ? null : ref.getUnid();
        return this;
    }

    public EvtBuilder evtPartitionRef(EvtPartitionRef ref) {
        partitionUnid = ref == null ? null : ref.getUnid();
        return this;
    }

    public EvtBuilder cred(Cred cred) {
        credUnid = cred.getUnid();
        if (credHolderUnid == null && cred.getCredHolder() != null) {
            credHolderUnid = cred.getCredHolder().getUnid();
        }
        return this;
    }

    public EvtBuilder credHolder(CredHolder credHolder) {
        credHolderUnid = credHolder.getUnid();
        return this;
    }

    public EvtBuilder date(Date date) {
        this.date = date;
        return this;
    }

    public EvtBuilder data(String data) {
        this.data = data;
        return this;
    }

    /** Used by DbFacade when the event's dev is known only by unid. */
    EvtBuilder devUnid(Integer devUnid) {
        this.devUnid = devUnid;
        return this;
    }

    public EvtCode getEvtCode() { return evtCode; }
    public Date getDate() { return date; }
    public Integer getDevUnid() { return devUnid; }
    public String getDevExternalId() { return devExternalId; }
    public Integer getAccountUnid() { return accountUnid; }
    public Integer getPartitionUnid() { return partitionUnid; }
    public Integer getCredUnid() { return credUnid; }
    public Integer getCredHolderUnid() { return credHolderUnid; }
    public String getData() { return data; }
}

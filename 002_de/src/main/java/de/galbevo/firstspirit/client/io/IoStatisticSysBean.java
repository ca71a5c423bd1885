/*
 * Exposes one IoStatistic as a sysbean named IoStatistic. It offers switches for call capture and
 * byte counting, read-only counters and rates, a per-call table sorted by frequency, and two reset
 * operations. Each attribute and operation reads or writes the constructor's IoStatistic at the
 * moment it is used. getSysBeanAttributes builds new attribute objects on every call, so the rate
 * attributes keep their history only within the list returned by one call.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.sysbean.AbstractSysBean;
import de.galbevo.common.base.sysbean.NoArgOperation;
import de.galbevo.common.base.sysbean.ReadOnlyAttribute;
import de.galbevo.common.base.sysbean.ReadWriteAttribute;
import de.galbevo.common.base.sysbean.SysBean;
import de.galbevo.common.base.util.Ring;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SysBean implementation for class {@link IoStatistic}
 */
public class IoStatisticSysBean extends AbstractSysBean {

    /**
     * The bean.
     */
    private final IoStatistic _ioStatistic;

    /**
     * Construct an instance.
     *
     * @param ioStatistic the statistic to expose.
     */
    public IoStatisticSysBean(final IoStatistic ioStatistic) {
        _ioStatistic = ioStatistic;
    }

    @Override
    public String getName() {
        return "IoStatistic";
    }

    @Override
    public Collection<SysBean.Attribute<?>> getSysBeanAttributes() {
        return Arrays.asList(
                new ReadWriteAttribute<Boolean>("callStatsActive", Boolean.class, "enable/disable call-statistic") {
                    @Override
                    public Boolean getValue() {
                        return _ioStatistic.isCaptureCallMode();
                    }
                    @Override
                    public void setValue(final Boolean value) throws UnsupportedOperationException {
                        _ioStatistic.setCaptureCallMode(value);
                    }
                },
                new ReadWriteAttribute<Boolean>("ioStatsActive", Boolean.class, "enable/disable io-statistic") {
                    @Override
                    public Boolean getValue() {
                        return _ioStatistic.isCounting();
                    }
                    @Override
                    public void setValue(final Boolean value) throws UnsupportedOperationException {
                        _ioStatistic.setCounting(value);
                    }
                },
                new ReadOnlyAttribute<Long>("receivedBytes", Long.class, "received bytes") {
                    @Override
                    public Long getValue() {
                        return _ioStatistic.getReceivedBytes();
                    }
                },
                new ReadOnlyAttribute<Long>("sendBytes", Long.class, "send bytes") {
                    @Override
                    public Long getValue() {
                        return _ioStatistic.getSendBytes();
                    }
                },
                new ReadOnlyAttribute<Long>("transferRate", Long.class, "send/received bytes in last minute") {
                    // Each read adds the bytes moved since this attribute's previous read to the
                    // Ring sized 6 and returns the Ring's total.
                    final private Ring transfered = new Ring(6);
                    // Starts at 0, so the first read adds the whole current total; e.g. totals of
                    // 1000 then 1500 add 1000 and then 500.
                    private long last = 0L;
                    @Override
                    public Long getValue() {
                        final long total = _ioStatistic.getReceivedBytes()+ _ioStatistic.getSendBytes();
                        transfered.add(total-last);
                        last = total;
                        return transfered.total();
                    }
                },
                new ReadOnlyAttribute<Long>("calls", Long.class, "total number of manager calls") {
                    @Override
                    public Long getValue() {
                        return _ioStatistic.getCalls();
                    }
                },
                new ReadOnlyAttribute<Long>("callRate", Long.class, "manager calls in last minute") {
                    // Same delta scheme as transferRate, applied to the call count.
                    final private Ring calls = new Ring(6);
                    private long last = 0L;
                    @Override
                    public Long getValue() {
                        final long total = _ioStatistic.getCalls();
                        calls.add(total-last);
                        last = total;
                        return calls.total();
                    }
                },
                new ReadOnlyAttribute<String[]>("callDetails", String[].class, "call statistic") {
                    // One format per attribute object: two decimals with grouping, e.g. 1234.5
                    // becomes 1,234.50 with English symbols; the default locale decides the
                    // separators.
                    final DecimalFormat format = new DecimalFormat("#,##0.00");
                    @Override
                    public String[] getValue() {
                        final List<CallStatistic> statistic = _ioStatistic.getCallStatistic();
                        // Sorts the list returned by getCallStatistic in place, highest count
                        // first.
                        Collections.sort(statistic, new Comparator<CallStatistic>() {
                            @Override
                            public int compare(final CallStatistic o1, final CallStatistic o2) {
                                return o2.getCount()-o1.getCount();
                            }
                        });
                        final String[] result = new String[statistic.size()];
                        int i = 0;
                        for (final CallStatistic callStatistic : statistic) {
                            // Each row reads name | #:count | min:… | max:… | avg:… | sum:…; an
                            // empty statistic gives an empty array.
                            result[i++] = new StringBuilder(callStatistic.getName()).
                                    append(" | ").append("#:").append(callStatistic.getCount()).
                                    append(" | ").append("min:").append(callStatistic.getMin()).
                                    append(" | ").append("max:").append(callStatistic.getMax()).
                                    append(" | ").append("avg:").append(format.format(callStatistic.getAverage())).
                                    append(" | ").append("sum:").append(callStatistic.getSum()).toString();
                        }
                        return result;
                    }
                }
        );
    }

    @Override
    public Collection<SysBean.Operation> getSysBeanOperations() {
        // Both operations forward straight to the IoStatistic; the rate attributes keep their
        // stored deltas and last values across these resets.
        return Arrays.asList(
                new NoArgOperation("resetCalls", "Resets calls.") {
                    @Override
                    protected void invoke() {
                        _ioStatistic.resetCalls();
                    }
                },
                new NoArgOperation("resetIoStatistic", "Resets statistics.") {
                    @Override
                    protected void invoke() {
                        _ioStatistic.resetIoStatistic();
                    }
                }
        );
    }
}

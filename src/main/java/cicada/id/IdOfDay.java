/*
 * Issues 64-bit ids whose high part is a day count offset by twepoch, followed by datacenter,
 * worker and a per-day sequence field. getId takes the shared lock and calls generateId to bump or
 * reset the sequence. It then calls persistence to write "lastTimestamp,sequence" to a file, which
 * the constructor reads back through recoverySeq and readSeq so the sequence resumes after a
 * restart. The sequence field starts at 9 bits, and resetLength widens it when a day's count
 * outgrows it, which moves the other fields further left.
 */
package cicada.id;

import cicada.core.BeanFactory;
import cicada.core.FileUtil;
import cicada.core.TimeUtil;

import java.io.File;

import javax.imageio.IIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class IdOfDay {

	private Logger logger = LoggerFactory.getLogger(IdOfDay.class);

	/**
	 * Subtracted from the day count before shifting, so the day field holds days relative to this
	 * value.
	 */
	private final long twepoch = 17683;

	private final long datacenterIdBits = 3L;

	private final long workerIdBits = 5L;



	/**
	 * Not final, because resetLength rewrites this and the three derived fields below. At 9 bits,
	 * workerIdShift is 9, datacenterIdShift is 14, timestampLeftShift is 17 and sequenceMask is
	 * 511.
	 */
	private long sequenceBits = 9L;

	private long workerIdShift = sequenceBits;

	private long datacenterIdShift = workerIdShift + workerIdBits;

	private long timestampLeftShift = datacenterIdShift + datacenterIdBits;

	private long sequenceMask = -1L ^ (-1L << sequenceBits);

	private long datacenterId = 0;

	/**
	 * 3 datacenter bits allow 0..7 and 5 worker bits allow 0..31; the constructor enforces both
	 * ranges.
	 */
	private final long maxDatacenterId = -1L ^ (-1L << datacenterIdBits);

	private long workerId = 0;
	private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

	private long sequence = 0L;

	private long lastTimestamp = -1L;

	private long timestamp;

	/**
	 * recoverySeq appends "sequence" to this directly, so the value needs a trailing separator, as
	 * the default has.
	 */
	private String rootPath = "/var/cicada/";

	private File fileSeq = null;

	/**
	 * Monitor shared by getId and persistence, so a scheduled write never sees sequence and
	 * lastTimestamp halfway through an update.
	 */
	private final byte[] lock = new byte[1];

	/**
	 * A non-numeric DatacenterId or WorkerId property makes Long.valueOf throw
	 * NumberFormatException, which fails construction.
	 */
	private IdOfDay() throws Exception {

		Environment environment = BeanFactory.getBeanByType(Environment.class);

		String strDatacenterId = environment.getProperty("DatacenterId");
		String strWorkerId = environment.getProperty("WorkerId");
		String seqDir = environment.getProperty("cicada.id-location");

		if (strDatacenterId != null && !strDatacenterId.isEmpty()) {
			this.datacenterId = Long.valueOf(strDatacenterId);
		}

		if (strWorkerId != null && !strWorkerId.isEmpty()) {
			this.workerId = Long.valueOf(strWorkerId);
		}
		if (workerId > maxWorkerId || workerId < 0) {
			throw new IllegalArgumentException(String.format("worker Id can't be greater than %d or less than 0", maxWorkerId));
		}
		if (datacenterId > maxDatacenterId || datacenterId < 0) {
			throw new IllegalArgumentException(String.format("datacenter Id can't be greater than %d or less than 0", maxDatacenterId));
		}
		if (seqDir != null && !seqDir.isEmpty()) {
			this.rootPath = seqDir;
		}

		// Must run after rootPath is settled, because it builds the file path from it.
		this.recoverySeq();
	}

	public long getId() {

		// persistence locks the same monitor again; Java monitors are reentrant, so the nested
		// lock does not block.
		synchronized (lock) {
			long id = generateId();
			persistence();
			return id;
		}
	}

	private long generateId() {

		// Divides by 1000 and then by 86400, so every call within the same 86400-second span gets
		// the same value and shares one sequence.
		this.timestamp = TimeUtil.currentTimeMillis() / 1000L / 86400L;

		if (this.lastTimestamp == this.timestamp) {
			this.sequence += 1;

			// Widens the field before masking, so the mask never truncates the new value. For
			// example, 512 needs 10 bits, giving mask 1023, whereas the old 511 mask would have
			// turned it into 0.
			resetLength(sequence);

			this.sequence = this.sequence & sequenceMask;

		} else {
			// A new day restarts the count at 0 but keeps the sequence width reached earlier.
			this.sequence = 0;
		}

		this.lastTimestamp = this.timestamp;

		// With the initial shifts, day offset 1, datacenter 1, worker 2 and sequence 3 give 131072
		// + 16384 + 1024 + 3 = 148483.
		return ((this.timestamp - twepoch) << timestampLeftShift) | (this.datacenterId << this.datacenterIdShift) | (this.workerId << this.workerIdShift) | this.sequence;
	}

	// Widens the sequence field (minimum 9 bits) so it can hold the given value, and recomputes the shifts and mask.
	private void resetLength(long value) {

		// Bits needed are ceil(log2(value + 1)); for example, 1000 needs 10.
		int length = (int) Math.ceil(Math.log((double) value + 1) / Math.log(2D));

		this.sequenceBits = length;

		if (sequenceBits < 9) {
			sequenceBits = 9;
		}

		this.workerIdShift = sequenceBits;

		this.datacenterIdShift = workerIdShift + workerIdBits;

		this.timestampLeftShift = datacenterIdShift + datacenterIdBits;

		this.sequenceMask = -1L ^ (-1L << sequenceBits);
	}

	/**
	 * Last string written successfully, used to skip identical rewrites.
	 */
	private String persistedData;

	/**
	 * getId runs it for each id before returning it, so a restart restores the last id issued;
	 * it also runs every 20 seconds.
	 */
	@Scheduled(cron = "0/20 * * * * *")
	private void persistence() {
		
		String data;

		synchronized (lock) {

			data = String.format("%s,%s", lastTimestamp, sequence);

			// Nothing is written before the first id, and unchanged data is not rewritten.
			if (data.equals(persistedData) || this.lastTimestamp == -1L) {
				return;
			}

			try {
				// On failure persistedData stays unchanged, so the next call retries. The error is
				// only logged, so getId still returns its id.
				FileUtil.string2file(data, fileSeq);

				this.persistedData = data;
			} catch (Exception e) {
				logger.error(String.format("持久化id 序列出错:%s", e.getMessage()));
			}
		}
	}

	private void recoverySeq() throws Exception {
		logger.info("项目目录:" + rootPath);

		if (rootPath == null) {
			return;
		}

		File dir = new File(rootPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// For example, /var/cicada/ becomes /var/cicada/sequence, and rootPath is overwritten with
		// that file path.
		rootPath = String.format("%s%s", rootPath, "sequence");

		this.fileSeq = new File(rootPath);

		if (!this.fileSeq.exists()) {
			try {
				// A new empty file leaves lastTimestamp at -1 and sequence at 0, so the first id
				// starts a fresh sequence.
				fileSeq.createNewFile();
			} catch (Exception e) {
				throw new IIOException("创建cicada-id 序列号文件错误:" + e.getMessage());
			}

		} else {
			this.readSeq();
		}
	}

	private void readSeq() throws Exception {
		try {

			String per = FileUtil.file2String(this.fileSeq);

			if (per == null || per.isEmpty()) {
				return;
			}

			// Expects the format that persistence writes. Without a comma, array[1] throws, and
			// the exception is rethrown below, failing construction.
			String[] array = per.split(",");

			String lastTimeStr = array[0];
			String seqStr = array[1];

			if (lastTimeStr != null && !lastTimeStr.isEmpty()) {
				// A restart on the same day continues from the saved sequence, and the next
				// generateId widens the field from that value through resetLength.
				this.lastTimestamp = Long.valueOf(lastTimeStr);
			}

			if (seqStr != null && !seqStr.isEmpty()) {
				this.sequence = Long.valueOf(seqStr);
			}
		} catch (Exception e) {
			throw new Exception("读取cicada-id 序列号文件错误:" + e.getMessage());
		}
	}
}

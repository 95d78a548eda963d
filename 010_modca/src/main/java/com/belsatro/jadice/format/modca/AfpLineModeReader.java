/*
 * Reads AFP line-mode input, in which plain line records are mixed with structured fields that
 * begin with 0x5A, and turns it into page segments handed to the FormatReaderProcessor. doRead
 * walks the stream record by record, gathers runs of line records into a LineData and remembers
 * the most recent BRG, IDM and IMM structures. A pending run is flushed through createPages when
 * an IDM or IMM arrives, when a new run starts, or at end of stream. createPages resolves the data
 * map, and processLNDs drives either the ANSI or the machine-code carriage-control loop. That loop
 * picks an LND per line and emits positioning, included objects, barcodes and PTOCA text into
 * pages, with position, font, last used LND and active data map shared through one
 * LineModeParameters object.
 */
package com.belsatro.jadice.format.modca;

import com.belsatro.jadice.document.DocumentLayer;
import com.belsatro.jadice.document.FormatReader;
import com.belsatro.jadice.document.FormatReaderProcessor;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.modca.CpConvert;
import com.belsatro.jadice.document.io.IOUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.document.metadata.MetadataBuilder;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;
import com.belsatro.jadice.document.read.ReaderParameters;
import com.belsatro.jadice.format.modca.internal.ModcaNodeSpecifier;
import com.belsatro.jadice.format.modca.internal.ModcaPageSegment;
import com.belsatro.jadice.format.modca.internal.ModcaUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.linemode.ANSI_CarriageControlCharacters;
import com.belsatro.jadice.format.modca.internal.linemode.CCP_Element;
import com.belsatro.jadice.format.modca.internal.linemode.LND_Element;
import com.belsatro.jadice.format.modca.internal.linemode.LineData;
import com.belsatro.jadice.format.modca.internal.linemode.LineModeUtils;
import com.belsatro.jadice.format.modca.internal.linemode.MachineCodeControlCharacters;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.ptoca.writer.PTOCA_Sequence;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x69;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x6C;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles linemode data.
 * </p>
 * <p>
 * See the MO:DCA Reference Manual III-2 for further details on linemode data
 */
public final class AfpLineModeReader extends FormatReader {

	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(AfpLineModeReader.class);

	public static final boolean DEBUG = false;

	/**
	 * Reads from the InputStream <code>in<code> until the byte buffer passed in <code>b</code>
	 * is filled up
	 */
	private void readStream(SeekableInputStream in, byte[] b) throws IOException {
		int len = b.length;
		int offset = 0;

		// Loops because a single read may return fewer bytes than asked; a -1 before the buffer is
		// full throws EOFException, which doRead treats as its normal end-of-input signal.
		while (offset < len) {
			int read = in.read(b, offset, len - offset);

			if (read == -1)
				throw new EOFException();

			offset += read;
		}
	}

	/**
	 * Each loop pass handles at most one run of line records followed by one structured field. The
	 * loop ends by a cancel request, which returns before the metadata call, by EOFException from
	 * readStream, or by any other Throwable; the last two both reach the metadata call at the end.
	 */
	@Override
	protected void doRead(ReaderParameters readerParameters, FormatReaderProcessor output) throws IOException, JadiceException {

		SeekableInputStream in = readerParameters.getStream();

		AfpLineModeReaderSettings settings = readerParameters.getControls().getSettings(AfpLineModeReaderSettings.class);

		long time = System.currentTimeMillis();

		in = new SubfileSeekableInputStream(in, 0, Integer.MAX_VALUE);

		// Hold the most recent BRG, IDM and IMM structures seen; each run of lines is turned into
		// pages against whichever ones are current when that run is flushed.
		ModcaNodeSpecifier bpmNodeSpecifier = null;
		ModcaNodeSpecifier bdmNodeSpecifier = null;
		ModcaNodeSpecifier fdmNodeSpecifier = null;

		// Default code page index
		int cpIndex = 500;

		long processed = 0;

		int index = 0;

		if (log.isDebugEnabled()) {
			log.debug("Start loading MO:DCA document");
		}

		// Setup meta data gathering
		MutableMetadataNode metaData = MetadataBuilder.newDocument(true).setInvalidCharacterHandling(MetadataBuilder.InvalidCharacterHandling.STRIP)
				.addRoot(getClass().getName());

		AfpLineModeReaderSettings.RecordSizeMode recordSizeMode = settings.getRecordSizeMode();

		// In VARIABLE mode every record carries a 4-byte prefix whose first two bytes give the
		// record length including the prefix; otherwise records are unprefixed and lines have the
		// fixed size the mode reports.
		int lengthIncrement = recordSizeMode == AfpLineModeReaderSettings.RecordSizeMode.VARIABLE ? 4 : 0;
		int recordSize = recordSizeMode.getRecordSize();
		int dataLength = 0;

		output.readStarted(index);

		// Line records gathered since the last flush; null means no run is pending, which is what
		// every flush check below tests.
		LineData ld = null;

		// Non control structures				
		List<ModcaStruct> ncsStructs = new ArrayList<>();

		try {
			for (;;) {
				// check for cancel requests
				if (output.isCancelRequested()) {
					log.info("AFP-Linemode reader cancelled at page index " + index);
					return;
				}

				// Set by the branches that fully handle a structure; a structure left unset is
				// loaded with its children and queued in ncsStructs for the next flush.
				boolean processed_toplevel = false;

				// Skip the record length field
				in.seek(in.getStreamPosition() + lengthIncrement);

				in.getStreamPosition();

				byte[] header = new byte[1];
				readStream(in, header); // code

				// Rewinds over the peeked byte so both the structured-field parser and the line
				// reader start at the record's first content byte.
				in.seek(in.getStreamPosition() - 1);

				// checking type of record: anything not starting with 0x5A is line data
				if (header[0] != 90) {
					// A new run of line records starts, so a run still pending from before is
					// turned into pages first, against the maps current now.
					if (ld != null) {
						index = createPages(readerParameters, output, ld, fdmNodeSpecifier, bdmNodeSpecifier, bpmNodeSpecifier, settings.getResourceLoader(),
								index, ncsStructs);

						// Data has now been processed and used
						ld = null;

						// Clear additionally parsed non-control structures
						ncsStructs.clear();
					}

					// Step back onto the length field
					in.seek(in.getStreamPosition() - lengthIncrement);

					ld = new LineData();

					if (recordSizeMode == AfpLineModeReaderSettings.RecordSizeMode.VARIABLE) {
						byte[] lengthField = new byte[4];
						do {
							readStream(in, lengthField);
							// The two leading length bytes include the 4-byte prefix itself: bytes
							// 0x00 0x54 give 84, so 80 bytes of line content are read.
							byte[] line = new byte[((0xFF & lengthField[0]) << 8) + (0xFF & lengthField[1]) - lengthIncrement];
							readStream(in, line);
							ld.addLine(line);

							// Peek at the first byte of the next record
							in.seek(in.getStreamPosition() + lengthIncrement);
							readStream(in, header);
							// Rewinds so the stream sits at the start of the next record (on its
							// length field in VARIABLE mode), ready for the next line.
							in.seek(in.getStreamPosition() - (lengthIncrement + 1));
						} while (header[0] != 90);
					} else {
						do {
							// Fixed mode reads recordSize bytes per line with no prefix;
							// lengthIncrement is 0 here, so the seeks around the peek move only
							// over the peeked byte.
							byte[] line = new byte[recordSize];
							readStream(in, line);
							ld.addLine(line);

							// Peek at the first byte of the next record
							in.seek(in.getStreamPosition() + lengthIncrement);
							readStream(in, header);
							in.seek(in.getStreamPosition() - (lengthIncrement + 1));
						} while (header[0] != 90);
					}

					dataLength++;

					// Skip the length field of the structured field that ends the lines
					in.seek(in.getStreamPosition() + lengthIncrement);
				}

				// Offset of the structured field itself, past any length prefix; the node
				// specifiers built below keep it so the structure can be loaded again later from
				// the original stream.
				long offset = in.getStreamPosition();

				ModcaStruct ms = ModcaStruct.loadStruct(null, in, lengthIncrement, recordSize);

				// A begin structure carrying triplet 0x01 defines the code page to use
				if (ms.isBeginCode() && ms.getTripletID(1) != null) {
					cpIndex = ms.getCodePage();
				}
				// BRG: kept as the specifier createPages and processLNDs use for resource lookups,
				// and its children are loaded; it does not flush pending lines.
				if (ms.getCode() == MODCAConstants.BRG) {
					fdmNodeSpecifier = new ModcaNodeSpecifier(readerParameters.getStream(), offset, ms, cpIndex);

					ms.loadChildren(in);

					processed_toplevel = true;
				} else if (ms.getCode() == MODCAConstants.IDM) {
					// Create the first page from the data that has been fetched so far
					if (ld != null) {
						index = createPages(readerParameters, output, ld, fdmNodeSpecifier, bdmNodeSpecifier, bpmNodeSpecifier, settings.getResourceLoader(),
								index, ncsStructs);

						// Data has now been processed and used
						ld = null;

						// Clear additionally parsed non-control structures
						ncsStructs.clear();
					}

					// The IDM names the data map createPages resolves; it only applies to lines
					// flushed after this point, which is why pending lines were flushed above with
					// the previous one.
					bdmNodeSpecifier = new ModcaNodeSpecifier(readerParameters.getStream(), offset, ms, cpIndex);

					processed_toplevel = true;

				} else if (ms.getCode() == MODCAConstants.IMM) {
					// Create the first page from the data that has been fetched so far
					if (ld != null) {
						index = createPages(readerParameters, output, ld, fdmNodeSpecifier, bdmNodeSpecifier, bpmNodeSpecifier, settings.getResourceLoader(),
								index, ncsStructs);

						// Data has now been processed and used
						ld = null;

						// Clear additionally parsed non-control structures
						ncsStructs.clear();
					}

					// processLNDs loads the IMM later to find a form map whose MSU entries list
					// suppression names.
					bpmNodeSpecifier = new ModcaNodeSpecifier(readerParameters.getStream(), offset, ms, cpIndex);

					processed_toplevel = true;
				} else if (ms.getCode() == MODCAConstants.BPG) {
					// Now creating a single page from the page given
					ModcaNodeSpecifier pss = new ModcaNodeSpecifier(readerParameters.getStream(), offset, ms, ms.getCodePage());
					output.processPageSegment(new ModcaPageSegment(readerParameters, index, null, fdmNodeSpecifier, null, bpmNodeSpecifier, pss, 0,
							settings.getResourceLoader(), settings.getFontMode(), true, null), index++, DocumentLayer.DEFAULT, null, null);

					processed_toplevel = true;
				} else if (ms.getCode() == MODCAConstants.NOP) {
					processed_toplevel = true;
				}

				if (!processed_toplevel) {
					// Parse the current structure completely - specifically all children are loaded
					ms.loadChildren(in);

					// And collect it for future use
					ncsStructs.add(ms);
				}

				processed += getLoadedBytes(offset, in.getStreamPosition());
			}
		} catch (EOFException e) {
			// Last block of data to process!
			if (ld != null) {
				createPages(readerParameters, output, ld, fdmNodeSpecifier, bdmNodeSpecifier, bpmNodeSpecifier, settings.getResourceLoader(), index,
						ncsStructs);
				ncsStructs.clear();
			}

			if (log.isDebugEnabled()) {
				log.debug("MO:DCA document loaded");
			}
		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error(ModcaLogMessages.MODCAFILE_ERROR_LOADING_DOCUMENT, e);
			}
		}

		// The metadata tree holds only the root node created before the loop; nothing in this
		// class adds to it.
		output.processDocumentMetadata(metaData.getDocument());

		if (log.isDebugEnabled()) {
			log.debug("Loading modca document took " + (System.currentTimeMillis() - time) + " ms");
		}
	}

	private long getLoadedBytes(long start, long streamPosition) {
		return streamPosition - start;
	}

	/**
	 * Turns one run of line records into pages and returns the next free page index. It resolves
	 * the IDM's name to a DataMap resource, lets processLNDs lay out the lines, and serializes
	 * each resulting page into an in-memory stream so a ModcaPageSegment can read it like input.
	 */
	private int createPages(ReaderParameters readerParameters, FormatReaderProcessor output, LineData ld, ModcaNodeSpecifier fdmNodeSpecifier,
			ModcaNodeSpecifier bdmNodeSpecifier, ModcaNodeSpecifier bpmNodeSpecifier, ResourceLoader resourceLoader, int index, List<ModcaStruct> ncsStructs)
			throws JadiceException {
		// Collect the text structures parsed so far into one container
		ModcaStruct bpt = null;

		// Only PTX structures are carried over; others collected are dropped.
		if (ncsStructs.size() > 0) {
			// The wrapper is built whenever something was collected; if none of it is a PTX it
			// still holds just the closing EPT.
			bpt = ModcaStruct.create(null, MODCAConstants.BPT, null);

			Iterator<ModcaStruct> children = ncsStructs.iterator();
			while (children.hasNext()) {
				ModcaStruct child = children.next();
				if (child.getCode() == MODCAConstants.PTX) {
					bpt.addChild(child);
				}
			}

			bpt.addChild(ModcaStruct.create(null, MODCAConstants.EPT, null));
		}

		// linemode BPG=BDM+LND (BPM)
		ModcaStruct idmE = bdmNodeSpecifier.loadStructure();

		// bdmNodeSpecifier must be set by an IDM structure before any line data is flushed, or
		// the call above throws NullPointerException.
		if (idmE == null) {
			throw new IllegalArgumentException("IDM element == null");
		}
		String idmElementName = idmE.getName();

		// Searches for the data map by the IDM's name as a DataMap resource, through the BRG
		// specifier and the configured ResourceLoader.
		ModcaStruct bdm = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(idmElementName, ResourceLoader.Type.DataMap), fdmNodeSpecifier, this,
				resourceLoader).getResource();

		if (bdm == null) {
			throw new IllegalArgumentException("IDM reference '" + idmElementName + "' not found");
		}

		try {
			// The resolved data map goes in as the bpm parameter and the IMM specifier as fdmE,
			// which processLNDs uses for suppression names.
			List<ModcaStruct> bpmList = processLNDs(readerParameters, ld, bdm, fdmNodeSpecifier, bpmNodeSpecifier, resourceLoader);

			for (Iterator<ModcaStruct> bpmIter = bpmList.iterator(); bpmIter.hasNext();) {
				ModcaStruct msBPM = bpmIter.next();

				// Migrate all collected non-control structures - but only to the last BPG of the list
				// Insert these elements before the last two elements.
				if (bpt != null && !bpmIter.hasNext()) {
					// Inserting at childCount - 2 places the text block before the page's last two
					// children; a page with 5 children gets it at index 3.
					msBPM.getChildren().add(msBPM.getChildCount() - 2, bpt);
				}

				// Save this BPG the PageSegment and process it
				ByteArrayOutputStream aos = new ByteArrayOutputStream();
				// Serializing and rewrapping gives the page segment a standalone stream in which
				// the page starts at offset 0, matching the 0 passed to the node specifier.
				msBPM.saveStruct(aos, true);
				aos.close();
				byte[] bArr = aos.toByteArray();
				SeekableInputStream ssis = IOUtils.wrap(new ByteArrayInputStream(bArr), true);

				ModcaNodeSpecifier pss = new ModcaNodeSpecifier(ssis, 0, msBPM, msBPM.getCodePage());

				// Font mode here comes from MODCAReaderSettings, whereas the BPG branch in doRead
				// takes it from AfpLineModeReaderSettings.
				MODCAReaderSettings ms = readerParameters.getControls().getSettings(MODCAReaderSettings.class);

				ModcaPageSegment ps = new ModcaPageSegment(readerParameters, index, null, fdmNodeSpecifier, null, bpmNodeSpecifier, pss, 0, resourceLoader,
						ms.getFontMode(), true, null);

				// Mark reading started before we have data to show
				output.readStarted(index);
				output.processPageSegment(ps, index++, DocumentLayer.DEFAULT, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while laying out or serializing pages is wrapped in a JadiceException,
			// which doRead's Throwable handler then logs.
			throw new JadiceException(ModcaLogMessages.ERROR_LOADING, e, "Line Mode content loading failed");
		}

		return index;
	}

	/**
	 * Builds an IPO structured field whose data is the object name, space-padded to 8 characters
	 * and encoded in the given code page, followed by x and y as 3-byte big-endian values; x =
	 * 1440 is written as 0x00 0x05 0xA0. Longer names are not cut, and only the low 24 bits of
	 * each coordinate are kept.
	 */
	private ModcaStruct createIPO(int cpIndex, String name, int x, int y) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		while (name.length() < 8) {
			name = name + " ";
		}
		os.write(CpConvert.getConv(cpIndex).encode(name));

		os.write((byte) (0xFF & (x >>> 16)));
		os.write((byte) (0xFF & (x >>> 8)));
		os.write((byte) (0xFF & (x)));

		os.write((byte) (0xFF & (y >>> 16)));
		os.write((byte) (0xFF & (y >>> 8)));
		os.write((byte) (0xFF & (y)));

		os.close();

		ModcaStruct result = ModcaStruct.create(null, MODCAConstants.IPO, os.toByteArray());
		result.setAFP(true);

		return result;
	}

	private String convertToString(int cpIndex, byte[] data, int offset, int length) throws UnsupportedEncodingException {
		return CpConvert.getConv(cpIndex).toString(data, offset, length);
	}

	private byte[] getData(byte[] data, int offset, int length) {
		// 0xFFFF or an overrun means "to the end": data of 10 bytes, offset 4, length 20 gives 6
		// bytes. An offset past the end gives no bytes.
		if (offset > data.length) {
			offset = data.length;
		}
		if ((length == 0xFFFF) || ((offset + length) > data.length)) {
			length = data.length - offset;
		}
		byte[] subData = new byte[length];
		System.arraycopy(data, offset, subData, 0, length);

		return subData;
	}

	/**
	 * Returns the first LND in list order whose channel code matches, or null, which callers treat
	 * as no channel match.
	 */
	private LND_Element findLNDviaChannelCode(int channelCode, List<LND_Element> list) {

		for (LND_Element lnd : list) {
			if (channelCode == lnd.ChnlCde) {
				return lnd;
			}
		}
		return null;
	}

	/**
	 * Requires exactly one FDS in the data map and returns its first two bytes as an integer, the
	 * bound that fixed-data ranges are checked against in processText.
	 */
	private int getFixedDataSize(ModcaStruct bdm) {
		List<ModcaStruct> fds = ModcaUtils.getElements(bdm, MODCAConstants.FDS, true);
		if (fds.size() != 1) {
			throw new IllegalArgumentException("FDS elements != 1 found -> '" + fds.size() + "'");
		}
		ModcaStruct currentFDS = fds.get(0);
		return currentFDS.getInt(0, 2);
	}

	/**
	 * Requires exactly one FDX in the data map and returns its whole data, the fixed text that
	 * LNDs with the fixed-data flag slice from.
	 */
	private byte[] getFixedDataText(ModcaStruct bdm) {
		List<ModcaStruct> fdx = ModcaUtils.getElements(bdm, MODCAConstants.FDX, true);

		if (fdx.size() != 1) {
			throw new IllegalArgumentException("FDX elements != 1 found -> '" + fdx.size() + "'");
		}
		ModcaStruct currentFDX = fdx.get(0);
		return currentFDX.getData();
	}

	/**
	 * Gathers what the carriage-control loops need into one LineModeParameters and returns the
	 * pages they produced. Here bpm is the data map resolved in createPages and fdmE the IMM
	 * specifier; the suppression names, CCP list and LND list come from these, and the
	 * control-character mode setting picks which loop runs.
	 */
	private List<ModcaStruct> processLNDs(ReaderParameters readerParameters, LineData ld, ModcaStruct bpm, ModcaNodeSpecifier msNodeSpecifier,
			ModcaNodeSpecifier fdmE, ResourceLoader rl) throws Exception {

		List<String> suppressionNameList = new ArrayList<>();

		if (fdmE != null) {
			ModcaStruct fmE = fdmE.loadStructure();
			ModcaStruct fm = ModcaUtils.locateResource(ModcaUtils.createResourceRequest(fmE.getName(), ResourceLoader.Type.FormMap), msNodeSpecifier, this, rl)
					.getResource();
			List<ModcaStruct> sup = ModcaUtils.getElements(fm, MODCAConstants.MSU, true);

			Iterator<ModcaStruct> supIter = sup.iterator();
			while (supIter.hasNext()) {
				ModcaStruct currentSup = supIter.next();

				byte[] data = currentSup.getData();

				int i = 0;
				// Each MSU entry takes 10 bytes, of which the first 8 are the name; data of 20
				// bytes yields names at offsets 0 and 10. A name repeated across MSUs is kept
				// once.
				while ((i * 10) < data.length) {
					String name = CpConvert.getConv(currentSup.getCodePage()).toString(data, i * 10, 8);
					if (!suppressionNameList.contains(name)) {
						suppressionNameList.add(name);
					}
					i++;
				}
			}
		}

		List<CCP_Element> ccpList = LineModeUtils.getCCP_Elements(bpm);
		ModcaStruct bdm = LineModeUtils.getBDM(bpm);
		List<LND_Element> lndList = LineModeUtils.getLND_Elements(bdm);

		LineModeParameters lmParameters = new LineModeParameters(msNodeSpecifier, rl);

		lmParameters.bpm = bpm;
		lmParameters.lineData = ld;
		lmParameters.lndList = lndList;
		lmParameters.activeDataMap = bdm.getName();
		lmParameters.suppressionNameList = suppressionNameList;
		lmParameters.ccpList = ccpList;
		lmParameters.isTrcBytePresent = readerParameters.getControls().getSettings(AfpLineModeReaderSettings.class).isTrcBytePresent();

		AfpLineModeReaderSettings.ControlCharacterMode controlCharaterMode = readerParameters.getControls().getSettings(AfpLineModeReaderSettings.class)
				.getControlCharacterMode();

		lmParameters.activeMediumMap = null;

		if (controlCharaterMode == AfpLineModeReaderSettings.ControlCharacterMode.ANSI_CARRIAGE) {
			processANSI_CarriageControlCharacters(lmParameters);
		} else {
			processMachineCodeControlCharacters(lmParameters);
		}

		return lmParameters.getPages();
	}

	/**
	 * In ANSI mode the control byte acts before the line prints. Each pass picks an LND for the
	 * current line in this order: a channel code match, then the last used LND for a
	 * suppress-spacing byte, then an LND reached by counting spacing lines from the last used one,
	 * then the first LND. The line is then rendered and the data advanced until no line is left.
	 */
	private void processANSI_CarriageControlCharacters(LineModeParameters lmParameters) throws UnsupportedEncodingException, JadiceException, IOException {

		LineData ld = lmParameters.lineData;
		while (true) {
			if (ld.getLines().size() == 0) {
				return;
			}

			char ch = (char) (0xFF & ld.getLine()[0]);
			LND_Element lnd = null;

			if (ANSI_CarriageControlCharacters.isChannelCharacter(ch)) {
				int channelCode = ANSI_CarriageControlCharacters.getChannelCode(ch);
				lnd = findLNDviaChannelCode(channelCode, lmParameters.lndList);
			}

			if ((lnd == null) && ANSI_CarriageControlCharacters.isSuppressSpacing(ch)) {
				lnd = lmParameters.lastUsedLND;
			}

			// Line spacing control character: advance relative to the last used LND
			if ((lnd == null) && ANSI_CarriageControlCharacters.isLineSpaceingCharacter(ch)) {
				int index = 0;

				if (lmParameters.lastUsedLND != null) {
					index = lmParameters.lastUsedLND.id;
				}

				// A spacing count of n moves n - 1 entries past the list index equal to the last
				// used LND's id; id 3 with a count of 2 gives index 4, and with no last LND the
				// start index is 0.
				int spacingCount = Math.max(0, ANSI_CarriageControlCharacters.getLineSpacingCount(ch) - 1);

				lnd = lmParameters.lndList.get(index + spacingCount);
			}

			if (lnd == null) {
				lnd = lmParameters.lndList.get(0);
			}

			// A result of 1 means a conditional check switched to a new data map and LND list;
			// continue re-runs the same line without advancing, so it is laid out against the new
			// list.
			int cmd = processConditionalLND(lmParameters, lnd);

			if (cmd == 1) {
				continue;
			}

			// Opens a page only when none is current; a data-map switch opens its own page in
			// processConditionalLND.
			if (lmParameters.getBPGWriter() == null) {
				lmParameters.createNewPage(lmParameters.bpm);
			}

			// Reuse takes precedence over the control byte: the whole chain of LNDs is applied to
			// this one line.
			if (lnd.flagReuseRecord()) {
				processReuseChain(lmParameters, lnd);
			} else if (ANSI_CarriageControlCharacters.isSuppressSpacing(ch) && (lmParameters.lastUsedLND != null)) {
				processSuppressSpacing(lmParameters, lnd);
			} else if (ANSI_CarriageControlCharacters.isLineSpaceingCharacter(ch) && (lmParameters.lastUsedLND != null)) {
				processPosition(lmParameters, lnd);
				processIncludeResourceObjects(lmParameters, lnd);
				processText(lmParameters, lnd);
				lmParameters.lastUsedLND = lnd;
				LND_Element lastLND = lnd.NLNDsp > 0 ? lmParameters.lndList.get(lnd.NLNDsp - 1) : null;
			} else {
				processPosition(lmParameters, lnd);
				processIncludeResourceObjects(lmParameters, lnd);
				processText(lmParameters, lnd);
				lmParameters.lastUsedLND = lnd;
			}

			if (!lmParameters.lineData.hasNext()) {
				break;
			}

			lmParameters.lineData.next();
		}
	}

	/**
	 * In machine-code mode the control byte acts after the line prints, so the LND used for a line
	 * is normally the one computed from the previous line's spacing byte and carried in lnd across
	 * passes. Only lines whose control byte counts as line spacing are printed here; other lines
	 * only update lnd and run the conditional check.
	 */
	private void processMachineCodeControlCharacters(LineModeParameters lmParameters) throws UnsupportedEncodingException, JadiceException, IOException {
		LineData ld = lmParameters.lineData;

		// Carries the LND computed for the next line across iterations
		LND_Element lnd = null;

		while (true) {
			if (ld.getLines().size() == 0) {
				break;
			}

			char ch = (char) (0xFF & ld.getLine()[0]);

			if (MachineCodeControlCharacters.isChannelCharacter(ch)) {
				int channelCode = MachineCodeControlCharacters.getChannelCode(ch);
				lnd = findLNDviaChannelCode(channelCode, lmParameters.lndList);
			}

			if ((lnd == null) && MachineCodeControlCharacters.isSuppressSpacing(ch)) {
				lnd = lmParameters.lastUsedLND;
			}

			if (MachineCodeControlCharacters.isLineSpaceingCharacter(ch)) {
				if (lnd == null) {
					lnd = lmParameters.lndList.get(0);
				}

				if (lmParameters.getBPGWriter() == null) {
					lmParameters.createNewPage(lmParameters.bpm);
				}

				processPosition(lmParameters, lnd);
				processIncludeResourceObjects(lmParameters, lnd);
				processText(lmParameters, lnd);

				lmParameters.lastUsedLND = lnd;

				int lineSpacingCount = MachineCodeControlCharacters.getLineSpacingCount(ch);

				// The next line's LND is found by counting forward from this one; id 2 with a
				// count of 1 gives index 2.
				lnd = lmParameters.lndList.get(lnd.id - 1 + lineSpacingCount);
			}

			if (lnd == null) {
				lnd = lmParameters.lndList.get(0);
			}

			// Unlike the ANSI loop, the conditional check runs only when the chosen LND itself
			// carries the conditional-processing flag.
			if (lnd.flagConditionalProcessing()) {
				int cmd = processConditionalLND(lmParameters, lnd);

				// After a map switch, a line not yet printed is retried against the new LND list;
				// a printed line instead clears lnd, so the next line is chosen without a carried
				// LND.
				if (cmd == 1) {
					if (!MachineCodeControlCharacters.isLineSpaceingCharacter(ch)) {
						continue;
					}
					lnd = null;
				}
			}

			if (!lmParameters.lineData.hasNext()) {
				break;
			}

			lmParameters.lineData.next();
		}
	}

	/**
	 * Same steps as a normal line: positioning, included objects and text, after which this LND
	 * becomes the last used one.
	 */
	private void processSuppressSpacing(LineModeParameters lmp, LND_Element lnd) throws IOException {
		processPosition(lmp, lnd);
		processIncludeResourceObjects(lmp, lnd);
		processText(lmp, lnd);

		lmp.lastUsedLND = lnd;
	}

	/**
	 * Applies a chain of LNDs linked by NLNDreu, a 1-based index into lndList, to the same line,
	 * each adding its own position, objects and text. The chain ends with the first LND lacking
	 * the reuse flag, which is still applied. The position reached by the first LND is restored at
	 * the end, and the chain's last LND becomes the last used one.
	 */
	private void processReuseChain(LineModeParameters lmp, LND_Element lnd) throws IOException {
		int saveInline = lmp.posInline;
		int saveBaseline = lmp.posBaseline;

		int counter = 0;

		while (true) {
			processPosition(lmp, lnd);

			if (counter == 0) {
				saveInline = lmp.posInline;
				saveBaseline = lmp.posBaseline;
			}
			processIncludeResourceObjects(lmp, lnd);
			processText(lmp, lnd);
			counter++;

			if (!lnd.flagReuseRecord()) {
				break;
			}
			lnd = lmp.lndList.get(lnd.NLNDreu - 1);
		}

		lmp.posInline = saveInline;
		lmp.posBaseline = saveBaseline;

		lmp.lastUsedLND = lnd;
	}

	/**
	 * Updates the shared current position and returns it. Inline is replaced only when the LND
	 * generates an inline position; baseline is set absolutely or added relatively, so a current
	 * baseline of 300 with a relative BPos of 60 gives 360. Callers here ignore the returned
	 * Point.
	 */
	private Point processPosition(LineModeParameters lmp, LND_Element lnd) {
		int inline = lmp.posInline;
		int baseline = lmp.posBaseline;

		if (lnd.flagGenerateInlinePosition()) {
			inline = lnd.IPos;
		}

		if (lnd.flagGenerateBaselinePosition()) {
			if (!lnd.flagRelativeBaselinePosition()) {
				baseline = lnd.BPos;
			} else {
				baseline += lnd.BPos;
			}
		}

		lmp.posInline = inline;
		lmp.posBaseline = baseline;

		return new Point(inline, baseline);
	}

	/**
	 * Emits at most one block per LND and line: a barcode object when the LND carries a 0x69
	 * triplet, otherwise a PTOCA text block, appended to the current page in lmp.
	 */
	private void processText(LineModeParameters lmp, LND_Element lnd) throws UnsupportedEncodingException, IOException {
		if (lnd.getTriplet(0x69).size() > 0) {
			Iterator<ModcaStruct.Triplet> iter0x69 = lnd.getTriplet(0x69).iterator();
			if (iter0x69.hasNext()) {
				ModcaStruct.Triplet tri = iter0x69.next();
				Triplet_0x69 tri0x69 = new Triplet_0x69(tri);

				// check if there is a 0x69 triplet in the context with the desciptor id in our hand

				if (lmp.getBarcodeTriplet(tri0x69.DescID) == null) {
					lmp.addBarcodeTriplet(tri0x69.DescID, tri0x69);
				} else {
					tri0x69 = lmp.getBarcodeTriplet(tri0x69.DescID);
				}

				// Build a barcode object from the line data
				ModcaStruct bog_aMS = ModcaStruct.create(null, MODCAConstants.BBC, new byte[8]);

				ModcaStruct its_aMS = ModcaStruct.create(null, MODCAConstants.BOG, new byte[8]);
				bog_aMS.addChild(its_aMS);

				ModcaStruct bds_aMS = ModcaStruct.create(null, MODCAConstants.OBD, new byte[24]);
				its_aMS.addChild(bds_aMS);

				bds_aMS.storeInt(0, 1, 3);
				bds_aMS.storeInt(1, 1, 67);
				bds_aMS.storeInt(2, 1, 1); // TODO orientation via settings 
				bds_aMS.storeInt(3, 1, 8);
				bds_aMS.storeInt(4, 1, 75);
				bds_aMS.storeInt(5, 2, 0);
				bds_aMS.storeInt(7, 2, 2400);
				bds_aMS.storeInt(9, 2, 2400);
				bds_aMS.storeInt(11, 1, 0x09);
				bds_aMS.storeInt(12, 1, 0x4c);
				bds_aMS.storeInt(13, 1, 2);
				bds_aMS.storeInt(14, 3, 1984); // FIXME A4: 1984 orientation TODO width height from resource info...
				bds_aMS.storeInt(17, 3, 2806); // FIXME A4: 2806

				ModcaStruct bar_aMS = ModcaStruct.create(null, MODCAConstants.OBP, new byte[24]);
				its_aMS.addChild(bar_aMS);
				bar_aMS.storeInt(0, 1, 0x01);
				bar_aMS.storeInt(1, 1, 0x17);
				bar_aMS.storeInt(2, 3, 0);
				bar_aMS.storeInt(5, 3, 0);
				bar_aMS.storeInt(8, 2, 0);
				bar_aMS.storeInt(10, 2, MODCAConstants.ROTATION_090);
				// The barcode is placed at the current position set by processPosition.
				bar_aMS.storeInt(13, 3, lmp.posInline);
				bar_aMS.storeInt(16, 3, lmp.posBaseline);
				bar_aMS.storeInt(19, 2, 0);
				bar_aMS.storeInt(21, 2, MODCAConstants.ROTATION_090);
				bar_aMS.storeInt(23, 1, 1);

				ModcaStruct bpa_aMS = ModcaStruct.create(null, MODCAConstants.BDD, new byte[23]);
				its_aMS.addChild(bpa_aMS);

				bpa_aMS.storeInt(2, 2, 2400);
				bpa_aMS.storeInt(4, 2, 2400);
				bpa_aMS.storeInt(6, 2, 65535);
				bpa_aMS.storeInt(8, 2, 65535);
				// our Triplet_0x69 contribution
				bpa_aMS.storeInt(12, 1, tri0x69.BCType);
				bpa_aMS.storeInt(13, 1, tri0x69.BCMod);
				bpa_aMS.storeInt(14, 1, tri0x69.FntLID);
				bpa_aMS.storeInt(15, 2, tri0x69.Color);
				bpa_aMS.storeInt(17, 1, tri0x69.ModWdth);
				bpa_aMS.storeInt(18, 2, tri0x69.ElmtHt);
				bpa_aMS.storeInt(20, 1, tri0x69.Mult);
				bpa_aMS.storeInt(21, 2, tri0x69.WE_NE);

				ModcaStruct eti_aMS = ModcaStruct.create(null, MODCAConstants.EOG, new byte[8]);
				its_aMS.addChild(eti_aMS);

				// The barcode bytes are sliced from the current line at DataStrt shifted by
				// lmp.getOffset(), clamped by getData.
				byte[] txtData = getData(lmp.lineData.getLine(), lnd.DataStrt + lmp.getOffset(), lnd.DataLgth);

				ModcaStruct bmb_aMS = ModcaStruct.create(null, MODCAConstants.BDA, new byte[5]);
				bog_aMS.addChild(bmb_aMS);

				bmb_aMS.storeInt(0, 1, 0x80);
				bmb_aMS.storeInt(1, 2, 0);
				bmb_aMS.storeInt(3, 2, 0);
				bmb_aMS.appendData(txtData);

				bog_aMS.addChild(ModcaStruct.create(null, MODCAConstants.EBC, new byte[8]));

				lmp.add(bog_aMS);

				// The barcode path returns before the suppression check and the text path, so
				// suppression names do not apply to barcodes.
				return;
			}
		}

		boolean isSuppressed = lmp.suppressionNameList.contains(lnd.SupName);

		if (isSuppressed) {
			return;
		}

		// Because && binds tighter than ||, the conditional-processing flag only excludes the
		// third case: fixed data or a 0xFFFF length always qualify, while a positive length needs
		// a start inside the line and no conditional flag.
		if (lnd.flagUseFixedData() || (lnd.DataLgth == 0xffff) || (lnd.DataLgth > 0 && (lnd.DataStrt < lmp.lineData.getLine().length)) && !lnd.flagConditionalProcessing()) {
			// Font is the LND's own id when it requests a change, otherwise 1 plus the TRC byte
			// when one is present, else 1.
			if (lnd.flagGenerateFontChange()) {
				lmp.fontId = lnd.FntLID;
			} else {
				if (lmp.isTrcBytePresent) {
					lmp.fontId = 1 + LineModeUtils.getTRC_Byte(lmp);
				} else {
					lmp.fontId = 1;
				}
			}

			byte[] txtData = null;

			if (lnd.flagUseFixedData()) {
				ModcaStruct bdm = LineModeUtils.getBDM(lmp.bpm);
				int fds = getFixedDataSize(bdm);
				// The fixed-data range must fit the FDS size; size 100 with start 90 and length 20
				// ends at 110 and is rejected.
				if ((lnd.DataStrt + lnd.DataLgth) > fds) {
					throw new IllegalArgumentException("FDS size out of range");
				}
				byte[] fullFDX = getFixedDataText(bdm);
				txtData = getData(fullFDX, lnd.DataStrt, lnd.DataLgth);
			} else {
				// convert to PTOCA
				txtData = getData(lmp.lineData.getLine(), lnd.DataStrt + lmp.getOffset(), lnd.DataLgth);
			}

			// An empty slice, such as a start at or past the line end, emits nothing.
			if (txtData.length == 0) {
				return;
			}

			// The sequence sets orientation, moves to the absolute baseline and inline position,
			// selects the font and writes the bytes; it is then wrapped in BPT, PTX and EPT like
			// the text collected in createPages.
			PTOCA_Sequence ptocaSTO = new PTOCA_Sequence();
			ptocaSTO.ctrlSequence();

			ptocaSTO.sto(lnd.getInlineOrientation(), lnd.getBaselineOrientation());

			ptocaSTO.amb(lmp.posBaseline);
			ptocaSTO.ami(lmp.posInline);

			ptocaSTO.scfl(lmp.fontId);
			ptocaSTO.writeText(txtData);

			ModcaStruct ptx_aMS = ModcaStruct.create(null, MODCAConstants.BPT, null);
			ModcaStruct ptocaData_aMS = ModcaStruct.create(null, MODCAConstants.PTX, ptocaSTO.getData());
			ptx_aMS.addChild(ptocaData_aMS);

			ptx_aMS.addChild(ModcaStruct.create(null, MODCAConstants.EPT, null));

			// append to page 
			lmp.add(ptx_aMS);

		}
	}

	/**
	 * For LNDs flagged to include resource objects, turns each 0x6C triplet into an IPO at the
	 * current position plus the triplet's offsets, mapped onto page coordinates by the text
	 * orientation. Only object type 0xdf is handled; any other type throws.
	 */
	private void processIncludeResourceObjects(LineModeParameters lmp, LND_Element lnd) throws IOException {
		if (lnd.flagResourceObjectInclude()) {

			Iterator<ModcaStruct.Triplet> iterIO = lnd.getTriplet(0x6C).iterator();

			while (iterIO.hasNext()) {
				ModcaStruct.Triplet tri = iterIO.next();

				Triplet_0x6C tri0x6C = new Triplet_0x6C(tri);

				switch (tri0x6C.ObjType) {
					case 0xdf:
						int x = 0, y = 0;
						// Both halves of txtOrent are shifted right by 7; txtOrent 0x00002D00
						// gives inline 0 and baseline 90, the pair for which x is the inline
						// offset and y the baseline offset.
						int inlineOrientation = (0xFFFF & ((~0xFFFF & lnd.txtOrent) >>> 16)) >>> 7; // upper 16 bits
						int baselineOrientation = (0xFFFF & lnd.txtOrent) >>> 7;   // lower 16 bits

						// Page width and height mirror offsets for orientations that run toward
						// the left or top; at inline 180 the x coordinate is the width minus the
						// inline offset.
						int posInlineM = lmp.getPageSize().width;
						int posBaseLineM = lmp.getPageSize().height;

						int posInlineOS = lmp.posInline + tri0x6C.IobjOset;

						if ((inlineOrientation == 0) && (baselineOrientation == 90)) {
							x = posInlineOS;
						} else if ((inlineOrientation == 90) && (baselineOrientation == 180)) {
							y = posInlineOS;
						} else if ((inlineOrientation == 180) && (baselineOrientation == 270)) {
							x = posInlineM - posInlineOS;
						} else if ((inlineOrientation == 270) && (baselineOrientation == 0)) {
							y = posBaseLineM - posInlineOS;
						} else if ((inlineOrientation == 90) && (baselineOrientation == 0)) {
							y = posInlineOS;
						} else if ((inlineOrientation == 180) && (baselineOrientation == 90)) {
							x = posInlineM - posInlineOS;
						} else if ((inlineOrientation == 270) && (baselineOrientation == 180)) {
							y = posBaseLineM - posInlineOS;
						} else if ((inlineOrientation == 0) && (baselineOrientation == 270)) {
							x = posInlineOS;
						}

						// An orientation pair not listed leaves x and y at 0.
						int posBaseLineOS = lmp.posBaseline + tri0x6C.BobjOset;
						if ((inlineOrientation == 0) && (baselineOrientation == 90)) {
							y = posBaseLineOS;
						} else if ((inlineOrientation == 90) && (baselineOrientation == 180)) {
							x = posInlineM - posBaseLineOS;
						} else if ((inlineOrientation == 180) && (baselineOrientation == 270)) {
							y = posBaseLineM - posBaseLineOS;
						} else if ((inlineOrientation == 270) && (baselineOrientation == 0)) {
							x = posBaseLineOS;
						} else if ((inlineOrientation == 90) && (baselineOrientation == 0)) {
							x = posBaseLineOS;
						} else if ((inlineOrientation == 180) && (baselineOrientation == 90)) {
							y = posBaseLineOS;
						} else if ((inlineOrientation == 270) && (baselineOrientation == 180)) {
							x = posInlineM - posBaseLineOS;
						} else if ((inlineOrientation == 0) && (baselineOrientation == 270)) {
							y = posBaseLineM - posBaseLineOS;
						}

						// The IPO name is encoded with code page 500 here, whatever code page the
						// document uses.
						ModcaStruct ipo_aMS = createIPO(500, tri0x6C.ObjName, x, y);
						lmp.add(ipo_aMS);
						break;

					default:
						throw new IllegalArgumentException("Unknown object type: '" + tri0x6C.ObjType + "'");
				}
			}
		}
	}

	/**
	 * Returns 1 only when it switched to a new data map, otherwise -1. The LND consulted is the
	 * one named by this LND's NLNDccp (1-based), and only if it is flagged conditional with a
	 * positive CCPID; its field in the current line is matched against the CCP list.
	 */
	private int processConditionalLND(LineModeParameters lmp, LND_Element lnd) throws JadiceException, UnsupportedEncodingException {
		int cmd = -1;

		if (lnd.NLNDccp > 0) {
			LND_Element l = lmp.lndList.get(lnd.NLNDccp - 1);

			if (l.flagConditionalProcessing() && (l.CCPID > 0)) {
				String data = null;

				try {
					// The field is decoded with code page 500; an index error falls back to an
					// empty string, which is then matched like any other value.
					data = convertToString(500, lmp.lineData.getLine(), l.DataStrt + lmp.getOffset(), l.DataLgth);
				} catch (ArrayIndexOutOfBoundsException e) {
					// TODO making it a little soft if the data is out of range
					data = "";
				}

				int ccpID = l.CCPID;

				CCP_Element.CCP_RG_Data ccp_rgData = CCP_Element.findCCP(lmp.ccpList, data, ccpID);

				if (ccp_rgData == null) {
					return cmd;
				}

				String activeDataMap = ccp_rgData.Data_Map_Name;

				// Only actions 0 and 2 with timings 0 to 2 are accepted, others throw; action 0
				// changes nothing and returns -1.
				if ((ccp_rgData.Data_Map_Action == 0) || (ccp_rgData.Data_Map_Action == 2)) {
					if ((ccp_rgData.Timing_of_Action == 0) || (ccp_rgData.Timing_of_Action == 1) || (ccp_rgData.Timing_of_Action == 2)) {
						// The key pairs the map name with the line array's hashCode, which for a
						// Java array is its identity hash; a key already recorded skips the
						// switch, so the callers' retry of the same line goes ahead without
						// switching again.
						String str = ccp_rgData.Data_Map_Name + "_" + lmp.lineData.getLine().hashCode();
						if (ccp_rgData.Data_Map_Action == 2) {
							if (!lmp.checkDataMapProcessed(str)) {
								ModcaStruct bpm = lmp.locateResource(activeDataMap).getResource();
								ModcaStruct bdm = LineModeUtils.getBDM(bpm);
								lmp.activeDataMap = activeDataMap;
								lmp.bpm = bpm;

								// Switching opens a new page with the new map and replaces the LND
								// list that the callers index into.
								lmp.createNewPage(bpm);

								lmp.lndList = LineModeUtils.getLND_Elements(bdm);

								// signal reprocessing
								cmd = 1;

								lmp.addProcessedDataMap(str);
							}
						}
					} else {
						throw new IllegalArgumentException("Unsupported Timing_of_Action");
					}
				} else {
					throw new IllegalArgumentException("Unsupported Data_Map_Action");
				}
			}
		}
		return cmd;
	}
}

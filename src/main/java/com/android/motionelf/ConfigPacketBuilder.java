/*
 * Serializes a game key-mapping configuration into the frame list sent to the device.
 * buildConfigPackets builds one flat byte stream in a fixed order: a 16-byte header, the left and
 * right joystick blocks, the key slots, an optional radius-change entry, the short run-key
 * entries, and, when DriverCommands.needsMacros allows, macro headers and then macro sub-key
 * records. The stream is padded with 0xff to a multiple of 16, cut into 16-byte chunks wrapped by
 * DriverCommands.packFrame, and enclosed between a start and an end marker frame. maxMacroCount is
 * static state written at the start of each build and read by both macro builders, so the entry
 * method is synchronized on the class.
 */
package com.android.motionelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormeren.DeviceHelper;
import com.tormeren.KeyCodeProtocol;
import com.tormeren.base.common.AppLog;
import com.tormeren.base.common.ToastUtils;
import com.tormeren.data.bean.CFGEntity;
import com.tormeren.data.bean.CFGPropertyJS;
import com.tormeren.data.bean.CFGPropertyKey;
import com.tormeren.data.bean.CFGPropertyMacro;
import com.tormeren.data.bean.CFGSubPropertyMacro;
import com.tormeren.data.bean.FloatWindowSizeBean;
import com.tormeren.data.event.BluetoothConnectStateEvent;
import com.tormeren.float_window.R;
import com.tormeren.keymap.KeyConfigMapper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置包构建器
 */
public class ConfigPacketBuilder {

    /**
     * Per-build macro limit. It caps macro headers at 4 bytes each and sub-key records at 8 bytes
     * each, so both sections hold at most maxMacroCount entries.
     */
    private static int maxMacroCount;

    /**
     * 构建完整的配置包列表
     *
     * @param context 上下文
     * @param config 游戏方案配置
     * @param mMode 按键映射模式（为1时直接使用原始键值）
     * @param sizeEntity 浮窗尺寸信息
     * @param connectEvent 蓝牙连接状态事件
     * @param mode 用于生成头部第16字节的模式
     * @return 配置包列表
     */
    public static synchronized List<byte[]> buildConfigPackets(
            Context context,
            CFGEntity config,
            int mMode,
            FloatWindowSizeBean sizeEntity,
            BluetoothConnectStateEvent connectEvent,
            int mode) {
        // Firmware 5780 or later allows 60 macros, older firmware 40. This is set before either
        // macro builder runs, and under the class lock, so a concurrent build cannot change it
        // midway.
        if (DeviceHelper.parseVersion(connectEvent.firmwareVersion) >= 5780) {
            maxMacroCount = 60;
        } else {
            maxMacroCount = 40;
        }

        // Window origin and size that scaleX and scaleY use to turn the config's coordinates into
        // device position bytes.
        int startX = sizeEntity.floatWindowStartPosition[0];
        int startY = sizeEntity.floatWindowStartPosition[1];
        int width = sizeEntity.floatWindowWidth;
        int height = sizeEntity.floatWindowHeight;

        // The order of the addAll calls below defines the packet layout the device parses.
        List<Byte> packages = new ArrayList<>();

        // 1. 构建头部
        ArrayList<Byte> headerBytes = buildHeader(config.title.getBytes(), mMode, mode);

        // 2. 构建JS点位
        ArrayList<Byte> jsBytes = new ArrayList<>();
        // If no joystick has the matching key_id, the list stays empty and padWithZeros later
        // fills it with 0xff instead of 0x00.
        ArrayList<Byte> rightJsBytes = new ArrayList<>();
        // Scale applied to radii (divided) and to y-axis sensitivities (multiplied, then capped at
        // 127).
        float mm = DriverCommands.getScale();

        CFGPropertyJS leftJs = null;
        // If jsList has several entries with the same key_id, the last one wins.
        for (CFGPropertyJS js : config.jsList) {
            if (js.key_id == 240) {
                jsBytes = buildJsBytes(js, mm, startX, width, startY, height);
                leftJs = js;
            }
            if (js.key_id == 241) {
                rightJsBytes = buildJsBytes(js, mm, startX, width, startY, height);
            }
        }

        // 3. 构建点位数据
        ArrayList<Byte> keyBytes = new ArrayList<>();
        ArrayList<Byte> runKeyBytes = new ArrayList<>();
        CFGPropertyKey lastMouseKey = null;

        for (CFGPropertyKey key : config.keyList) {
            ArrayList<Byte> tempBytes = new ArrayList<>();
            int keyId = key.key_id;
            // In mode 1, key 116 gets no key slot. A clone of its last occurrence is kept and
            // later replaces the right joystick block.
            if (mMode == 1 && keyId == 116) {
                lastMouseKey = key.clone();
                continue;
            }

            if (mMode != 1) {
                // In other modes ids are translated; a negative result means no device equivalent,
                // and the key is skipped below.
                keyId = KeyCodeProtocol.mapKeyId(keyId);
            }

            int type = key.type;

            // Types 20 and 21 are never written to the key area.
            if (keyId < 0 || type == 20 || type == 21) {
                continue;
            }

            type = KeyCodeProtocol.mapKeyType(type);
            int actionType = KeyCodeProtocol.mapSubType(key.sub_type);
            // A sub_type with no mapping falls back to the mapped main type.
            if (actionType == -1) {
                actionType = type;
            }

            // Every record starts with id, action, x and y. The extra fields depend on actionType,
            // and the record is then padded to 8 bytes.
            tempBytes.add((byte) keyId);
            tempBytes.add((byte) actionType);
            tempBytes.add(DriverCommands.scaleX(key.x, startX, width));
            tempBytes.add(DriverCommands.scaleY(key.y, startY, height));

            // !!!! 考虑右摇杆
            if (actionType == 34) {
                tempBytes.add((byte) Math.max(0, key.senty_x));
                // The y value is scaled by mm and clamped to 0..127 so the byte cast stays
                // non-negative. For example, senty_y 100 with mm 1.5 gives 150, which becomes 127.
                tempBytes.add((byte) Math.max(0, Math.min(key.senty_y * mm, 127)));
                tempBytes.add((byte) 0);
                tempBytes.add((byte) (key.senVisualRJsX / 3f));
            } else if (actionType == 1 || actionType == 2 || actionType == 4 || actionType == 3 || actionType == 5) {
                // Action types 1–5 keep only their 4 base bytes and go to runKeyBytes. That list
                // is appended after the key area, so these keys take no 8-byte slot.
                runKeyBytes.addAll(tempBytes);
                continue;
            } else if (actionType == 30) {
                if (key.click_times != -1) {
                    // The same derived value is written twice. For example, click_times 2 gives
                    // 1000/(2·2·15) = 8.33, stored as 8. With click_times -1 nothing is added and
                    // the slot is zero-padded.
                    tempBytes.add((byte) (1000f / (key.click_times * 2 * 15)));
                    tempBytes.add((byte) (1000f / (key.click_times * 2 * 15)));
                }
            } else if (actionType == 11) {
                tempBytes.add((byte) Math.max(0, key.senty_x));
                tempBytes.add((byte) Math.max(0, Math.min(key.senty_y * mm, 127)));
                tempBytes.add((byte) Math.max(key.senVisualRJsX, 0));
                tempBytes.add((byte) Math.max(Math.min(key.senVisualRJsY * mm, 127), 0));
            } else if (actionType == 31) {
                tempBytes.add((byte) Math.max(key.senty_x, 0));
                tempBytes.add((byte) Math.max(Math.min(key.senty_y * mm, 127), 0));
                tempBytes.add((byte) Math.max(key.sentyRJsX, 0));
                tempBytes.add((byte) Math.max(Math.min(key.sentyRJsY * mm, 127), 0));
            } else if (actionType == 20) {
                // The first byte is the radius divided by mm, the second the raw radius, matching
                // the joystick block layout.
                tempBytes.add((byte) (key.radius / mm));
                tempBytes.add((byte) key.radius);
                if (key.js_link > 0) {
                    // The extra byte is written only when js_link is positive; otherwise that
                    // position becomes a zero pad.
                    tempBytes.add((byte) key.getReverseOrUnique());
                }
            } else if (actionType == 21) {
                tempBytes.add((byte) (key.radius / mm));
                tempBytes.add((byte) key.radius);
                if (key.js_link > 0) {
                    tempBytes.add((byte) key.getReverseOrUnique());
                }
            } else if (actionType == 22) {
                tempBytes.add((byte) (key.radius / mm));
                tempBytes.add((byte) key.radius);
                if (key.js_link > 0) {
                    tempBytes.add((byte) key.getReverseOrUnique());
                }
            } else if (actionType == 23) {
                tempBytes.add((byte) (key.radius / mm));
                tempBytes.add((byte) key.radius);
                // Type 23 always carries 1 in the seventh byte, where other radius types carry the
                // link value.
                tempBytes.add((byte) 1);
            } else if (actionType == 33) {
                // Only the x arc coordinate is divided by mm, and duration is halved to fit the
                // time byte.
                byte bX = (byte) (DriverCommands.arcX(key.angle, key.range, width, startX) / mm);
                byte bY = (byte) DriverCommands.arcY(key.angle, key.range, height, startY);
                byte time = (byte) (key.duration * 1.f / 2);
                tempBytes.add(bX);
                tempBytes.add(bY);
                tempBytes.add(time);
            } else if (actionType == 32) {
                tempBytes.add((byte) key.cursorControlSpeedX);
                tempBytes.add((byte) Math.min(key.cursorControlSpeedY * mm, 127));
                tempBytes.add((byte) key.cursorRJsX);
                tempBytes.add((byte) Math.min(key.cursorRJsY * mm, 127));
            }

            // padWithZeros only grows a list, so a record already at 8 bytes is kept as is.
            padWithZeros(tempBytes, 8);
            keyBytes.addAll(tempBytes);
        }

        // 处理最后的鼠标移动数据
        if (lastMouseKey != null) {
            // The mouse key replaces the whole right joystick block with type 11, its position and
            // its sensitivities divided by 2.5. For example, senty_x 50 becomes 20.
            rightJsBytes.clear();
            rightJsBytes.add((byte) 11);
            rightJsBytes.add(DriverCommands.scaleX(lastMouseKey.x, startX, width));
            rightJsBytes.add(DriverCommands.scaleY(lastMouseKey.y, startY, height));
            rightJsBytes.add((byte) (lastMouseKey.senty_x / 2.5f));
            rightJsBytes.add((byte) Math.min(lastMouseKey.senty_y / 2.5f * mm, 127));
        }

        // 补齐空白填充
        padWithZeros(jsBytes, 9);
        padWithZeros(rightJsBytes, 9);
        // The key area is 80 bytes, ten 8-byte slots, with unused slots set to 0xff. Padding never
        // trims, so more than ten records extend the area.
        padWithFF(keyBytes, 80);

        // 组合所有数据段
        packages.addAll(headerBytes);
        packages.addAll(jsBytes);
        packages.addAll(rightJsBytes);
        packages.addAll(keyBytes);

        // 处理左JS半径变大和变小功能
        if (null != leftJs && !Strings.isNullOrEmpty(leftJs.keyRadiusChange)) {
            ArrayList<Byte> byteArrayList = new ArrayList<>();
            byteArrayList.add((byte) KeyConfigMapper.convertKey(leftJs.keyRadiusChange, mMode));
            AppLog.log(((byte) KeyConfigMapper.convertKey(leftJs.keyRadiusChange, mMode)) + "");
            byteArrayList.add((byte) 6);
            AppLog.log(6 + "");
            byteArrayList.add((byte) 0);
            byteArrayList.add((byte) 0);
            packages.addAll(byteArrayList);
        }

        // 添加剩余按键数据
        packages.addAll(runKeyBytes);

        // 处理宏数据
        if (DriverCommands.needsMacros(connectEvent)) {
            List<Byte> macroBytes = buildMacroBytes(context, config, mMode);
            packages.addAll(macroBytes);
            // Fills the whole stream with 0xff up to 274 bytes, so the sub-key records start at
            // offset 274 whenever the preceding data is shorter.
            padWithMarkers(packages);

            List<Byte> macroSubKeyBytes = buildMacroSubKeyBytes(context, config, mm, startX, width, startY, height);
            packages.addAll(macroSubKeyBytes);
        }

        // 数据包补齐16的倍数
        if (packages.size() % 16 != 0) {
            // Rounds up to the next multiple of 16. For example, 290 bytes becomes (18+1)·16 =
            // 304.
            int packLen = (packages.size() / 16 + 1) * 16;
            padWithFF(packages, packLen);
        }

        // 每16个字节分割成一个包
        List<List<Byte>> blocks = Lists.partition(packages, 16);
        List<byte[]> data = new ArrayList<>();
        data.add(DriverCommands.frameMarker(true));
        for (int i = 0; i < blocks.size(); i++) {
            // Each chunk index is split into a group and a position within the group. For example,
            // chunk 19 becomes 2 and 3.
            byte[] block = DriverCommands.packFrame(blocks.get(i), i / 8, i % 8);
            data.add(block);
        }
        data.add(DriverCommands.frameMarker(false));
        return data;
    }

    /**
     * Only grows the list and never truncates data already past 274 bytes.
     */
    private static void padWithMarkers(List<Byte> packages) {
        // 补齐到274字节
        while (packages.size() < 274) {
            packages.add((byte) 0xff);
        }
    }

    /**
     * 构建头部数据
     */
    private static ArrayList<Byte> buildHeader(byte[] title, int mMode, int mode) {
        ArrayList<Byte> cfg = new ArrayList<>();

        // Header bytes 0–3 are 0xfd, then 0xbb in mode 1 or 0xcc otherwise, then 0x56 and 0x78.
        cfg.add((byte) 0xfd);
        if (mMode == 1) {
            cfg.add((byte) 0xbb);
        } else {
            cfg.add((byte) 0xcc);
        }
        cfg.add((byte) 0x56);
        cfg.add((byte) 0x78);

        // The title is cut to 12 bytes or zero-filled, so the header is always 16 bytes long.
        for (int i = 0; i < 12; i++) {
            if (i < title.length) {
                cfg.add(title[i]);
            } else {
                cfg.add((byte) 0x00);
            }
        }

        // Index 15 is the last title byte, so the mode code overwrites it and at most 11 title
        // bytes reach the device.
        cfg.set(15, (byte) DriverCommands.headerCode(mode));
        return cfg;
    }

    /**
     * 构建JS点位数据
     */
    private static ArrayList<Byte> buildJsBytes(CFGPropertyJS js, float scale, int startX, int width, int startY, int height) {
        ArrayList<Byte> list = new ArrayList<>();
        if (js != null) {
            // A type-10 block is type, x, y, radius/scale, radius, start delay, edge drop, a mode
            // flag (set only for the left stick, id 240) and ban, 9 bytes in all. Negative delay,
            // drop or ban values are written as 0.
            int type = KeyCodeProtocol.mapJsType(js.type);
            list.add((byte) type);
            list.add(DriverCommands.scaleX(js.x, startX, width));
            list.add(DriverCommands.scaleY(js.y, startY, height));
            if (type == 10) {
                list.add((byte) (js.radius / scale));
                list.add((byte) js.radius);
                if (js.start_delay < 0) {
                    list.add((byte) 0);
                } else {
                    list.add((byte) js.start_delay);
                }
                if (js.edge_dropframe < 0) {
                    list.add((byte) 0);
                } else {
                    list.add((byte) js.edge_dropframe);
                }
                if (js.key_id == 240) {
                    if (js.js_mode > 0) {
                        list.add((byte) 1);
                    } else {
                        list.add((byte) 0);
                    }
                } else {
                    list.add((byte) 0);
                }
                if (js.ban > 0) {
                    list.add((byte) js.ban);
                } else {
                    list.add((byte) 0);
                }
            } else if (type == 11) {
                list.add((byte) js.senty_x);
                list.add((byte) Math.min(js.senty_y * scale, 127));
            } else if (type == 14) {

            } else if (type == 13) {
                list.add((byte) (js.radius / scale));
                list.add((byte) js.radius);
            }
        }
        return list;
    }

    /**
     * 补齐到指定长度（空列表用0xff填充，否则用0x00填充）
     */
    private static ArrayList<Byte> padWithZeros(ArrayList<Byte> packages, int count) {
        byte b;
        // An empty list becomes an all-0xff block, which marks the joystick as absent, while a
        // filled block is zero-padded.
        if (packages.size() == 0) {
            b = (byte) 0xff;
        } else {
            b = 0x00;
        }
        while (packages.size() < count) {
            packages.add(b);
        }
        return packages;
    }

    private static List<Byte> padWithFF(List<Byte> packages, int count) {
        while (packages.size() < count) {
            packages.add((byte) 0xff);
        }
        return packages;
    }

    /**
     * 构建宏按键数据
     */
    private static List<Byte> buildMacroBytes(
            Context context,
            CFGEntity config,
            int mMode) {
        List<Byte> packages = new ArrayList<>();

        if (config.marcoList != null && config.marcoList.size() > 0) {
            // Running count of sub-key records, stored as each macro's start index. For example,
            // macros with 3 and 2 sub-keys get indexes 0 and 3, matching the record order in
            // buildMacroSubKeyBytes.
            int index = 0;

            for (int i = 0; i < config.marcoList.size(); i++) {
                CFGPropertyMacro macro = config.marcoList.get(i);

                ArrayList<Byte> mackBytes = new ArrayList<>();

                if (mMode == 1) {
                    mackBytes.add((byte) macro.key_id);
                } else {
                    mackBytes.add((byte) KeyCodeProtocol.mapKeyId(macro.key_id));
                }

                // Each macro header is 4 bytes: trigger key, mode, first sub-key index and cancel
                // key.
                mackBytes.add((byte) macro.convertTypeToTMode());
                mackBytes.add((byte) index);

                int keyCancel = KeyConfigMapper.convertKey(macro.key_cancel, mMode);
                if (mMode == 1) {
                    mackBytes.add((byte) keyCancel);
                } else {
                    mackBytes.add((byte) KeyCodeProtocol.mapKeyId(keyCancel));
                }

                packages.addAll(mackBytes);

                if (macro.macro_keys != null) {
                    index += macro.macro_keys.size();
                }
            }

            // Keeps only the first maxMacroCount headers. The toast is posted to the main looper
            // so it runs on the main thread.
            if (packages.size() > 4 * maxMacroCount) {
                packages = packages.subList(0, 4 * maxMacroCount);
                final int limit = maxMacroCount;
                new Handler(Looper.getMainLooper()).post(() -> showMaxMacroToast(context, limit));
            }
        }

        return packages;
    }

    private static void showMaxMacroToast(Context context, int limit) {
        // Shows the limit of the build that posted it, read under the class lock.
        ToastUtils.show(String.format(context.getString(R.string.max__marco), limit));
    }

    /**
     * 构建宏子按键数据
     */
    private static List<Byte> buildMacroSubKeyBytes(
            Context context,
            CFGEntity config,
            float scale,
            int startX,
            int width,
            int startY,
            int height) {
        List<Byte> packages = new ArrayList<>();

        int macroIndex, allIndex;
        // allIndex counts the records emitted so far; macroIndex is the index of the current
        // macro's first record.
        allIndex = 0;
        macroIndex = 0;
        if (config.marcoList != null && config.marcoList.size() > 0) {
            for (int i = 0; i < config.marcoList.size(); i++) {
                CFGPropertyMacro cfgPropertyMacro = config.marcoList.get(i);

                int macroType = cfgPropertyMacro.type;
                for (int j = 0; cfgPropertyMacro.macro_keys != null && j < cfgPropertyMacro.macro_keys.size(); j++) {
                    CFGSubPropertyMacro subPropertyMacro = cfgPropertyMacro.macro_keys.get(j);

                    ArrayList<Byte> mackBytes = new ArrayList<>();

                    int type = KeyCodeProtocol.getMacroKeyType(subPropertyMacro);
                    mackBytes.add((byte) type);
                    mackBytes.add(DriverCommands.scaleX(subPropertyMacro.x, startX, width));
                    mackBytes.add(DriverCommands.scaleY(subPropertyMacro.y, startY, height));
                    // Type 2 records carry an arc endpoint, with x divided by scale; all other
                    // types carry the radius pair.
                    if (type == 2) {
                        byte bX = (byte) (DriverCommands.arcX(subPropertyMacro.angle, subPropertyMacro.range, width, startX) / scale);
                        byte bY = (byte) DriverCommands.arcY(subPropertyMacro.angle, subPropertyMacro.range, height, startY);
                        mackBytes.add(bX);
                        mackBytes.add(bY);
                    } else {
                        mackBytes.add((byte) (subPropertyMacro.radius / scale));
                        mackBytes.add((byte) subPropertyMacro.radius);
                    }
                    mackBytes.add((byte) subPropertyMacro.duration);
                    mackBytes.add((byte) subPropertyMacro.wait_time);
                    allIndex += 1;
                    // The last byte links the records. It holds the next record's index, except on
                    // a macro's last record: that one points back to the macro's first record when
                    // the macro type is 2, or ends the chain with 0xff. For example, a type-2
                    // macro at records 3 and 4 links 3→4→3.
                    if (j == cfgPropertyMacro.macro_keys.size() - 1) {
                        if (macroType == 2) {
                            mackBytes.add((byte) macroIndex);
                        } else {
                            mackBytes.add((byte) 0xff);
                        }
                    } else {
                        mackBytes.add((byte) allIndex);
                    }

                    packages.addAll(mackBytes);
                }
                // The next macro's records start right after this macro's records.
                macroIndex = allIndex;
            }
        }

        // Truncates to maxMacroCount records of 8 bytes. The last kept byte is replaced with 0xff
        // so the final surviving record ends its chain instead of pointing past the cut.
        int maxLen = 8 * maxMacroCount;
        if (packages.size() > maxLen) {
            packages = packages.subList(0, maxLen);
            packages.remove(packages.size() - 1);
            packages.add((byte) 0xff);
        }

        return packages;
    }
}

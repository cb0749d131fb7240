/*
 * Maps each watch command name to the echo name that a reply for it carries. The two static
 * lookups scan every constant in declaration order and report whether a string matches any command
 * name or any echo name.
 */
package com.quarirex.vbaby.utils;

public enum Command {
    COMMAND_WATCH_WATCH_DEARPHONE("watch_dearphone", "echo.watch_dearphone"),//亲情号码设置

    COMMAND_WATCH_WATCH_WHITEPHONE("watch_whitephone", "echo.watch_whitephone"),//白名单

    COMMAND_WATCH_STEALTH_TIME("watch_stealthtime", "echo.watch_stealthtime"),//免打扰时间

    COMMAND_WATCH_POSITION_TYPE("watch_positiontype", "echo.watch_positiontype"),//自动定位

    COMMAND_WATCH_REMOTE_SHUTDOWN("watch_remote_shutdown", "echo.watch_remote_shutdown"),//远程关机

    COMMAND_WATCH_LISTEN("watch_listen", "echo.watch_listen"),//监听
    COMMAND_WATCH_FIND("watch_find", "echo.watch_find"),//查找手表

    COMMAND_WATCH_RECORD_START("watch_record_start", "echo.watch_record_start"),//开始录音指令
    COMMAND_WATCH_PICK_WATCH("watch_pickwatch", "echo.watch_pickwatch"),//拾取开关
    COMMAND_WATCH_WATCH_REMIND("watch_remind", "echo.watch_remind"),//上课提醒,课程提醒在此

    COMMAND_WATCH_POWER_SAVING("watch_power_saving", "echo.watch_power_saving"),//手表的省电模式

    COMMAND_WATCH_PLANT_WISHTREE("watch_plantwishtree", "echo.watch_plantwishtree"),//心愿
    COMMAND_WATCH_TREE_PUSH_TASK("watch_treepushtask", "echo.watch_treepushtask");//推任务
    private String command;
    private String echoCommand;

    private Command(String command, String echoCommand) {
        this.command = command;
        this.echoCommand = echoCommand;
    }

    public String getEchoCommand() {
        return echoCommand;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Matching is exact and case-sensitive. A null argument never equals a constant's name, so it
     * returns false, and so does a name such as "watch_record_end" that is not declared here.
     */
    public static boolean containsCommand(String command) {
        boolean flag = false;
        for (Command c : Command.values()) {
            if (c.getCommand().equals(command)) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * This works like containsCommand but compares against the echo names, such as
     * "echo.watch_find", not the plain command names.
     */
    public static boolean containsEchoCommand(String echoCommand) {
        boolean flag = false;
        for (Command command : Command.values()) {
            if (command.getEchoCommand().equals(echoCommand)) {
                flag = true;
                break;
            }
        }

        return flag;
    }
}

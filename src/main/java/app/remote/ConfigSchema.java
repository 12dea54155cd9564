/*
 * Defines two static string tables that describe device settings. modes holds four mode titles in
 * its first column. configTable holds one row per setting: a key made of a section and a name
 * joined by a pipe, a display title, a number code, two columns that only some numeric rows fill,
 * a default, and from the seventh column on, optional further values. configTable reads modes
 * while it is being built, so modes must stay declared above it. Moving it below would turn those
 * simple-name reads into an illegal forward reference, which does not compile.
 */
package app.remote;

/**
 * Holds only static data and no methods. Callers index the arrays directly, so reordering rows or
 * columns changes what every reader finds at a given index. The arrays are final references, but
 * any caller can still reassign their elements at run time.
 */
public class ConfigSchema {

    // Device modes; the first column is the mode title
    public static final String modes[][] = {
            {"IR Remote Simple Start", ""},
            {"IR Remote Rx/Tx", ""},
            {"IR Remote Rx/Tx + Gesture", ""},
            {"IR Remote LED Strip", ""}
    };

    /**
     * Every row has at least six columns, and the name row has 28, so code that reads past the
     * sixth column must check the row's length first. In the name row, each title slot uses index
     * i when modes has more than i entries and index 0 otherwise. With four modes, slots 0 to 3
     * get the four titles and slots 4 to 21 all repeat the first title. Adding a fifth mode
     * therefore fills slot 4 without editing this row, and modes past the twenty-second get no
     * slot. In the other rows the trailing columns hold at most four values, the same count as
     * modes.
     */
    public static final String configTable[][] = {
            {"global|name_str", "Device Name", "7", "", "", "New Device",
                    modes [0][0], modes [(modes.length>1?1:0)][0], modes [(modes.length>2?2:0)][0], modes [(modes.length>3?3:0)][0], modes [(modes.length>4?4:0)][0], modes [(modes.length>5?5:0)][0], modes [(modes.length>6?6:0)][0],
                    modes [(modes.length>7?7:0)][0], modes [(modes.length>8?8:0)][0], modes [(modes.length>9?9:0)][0], modes [(modes.length>10?10:0)][0], modes [(modes.length>11?11:0)][0], modes [(modes.length>12?12:0)][0], modes [(modes.length>13?13:0)][0],
                    modes [(modes.length>14?14:0)][0], modes [(modes.length>15?15:0)][0], modes [(modes.length>16?16:0)][0], modes [(modes.length>17?17:0)][0], modes [(modes.length>18?18:0)][0], modes [(modes.length>19?19:0)][0], modes [(modes.length>20?20:0)][0],
                    modes [(modes.length>21?21:0)][0]},
            {"global|config_hide", "config", "0", "", "", "", "0", "1", "2", "3"},

            {"seq|ir_str", "IR Command", "7", "", "", "", "def",
                    "TV0,TV1,TV2,TV3,TV4,TV5,TV6,TV7,TV8,TV9,TV_ON,TV_INPUT,TV_UP,TV_DOWN,TV_OK",
                    "TV0,TV1,TV2,TV3,TV4,TV5,TV6,TV7,TV8,TV9,TV_ON,TV_INPUT,TV_UP,TV_DOWN,TV_OK"},
            {"seq|ir_hide_str", "hide", "0", "", "", ""},
            {"ir|pini", "IR Receiver Pin", "4", "-1", "39", "", "def", "12", "12"},
            {"ir|pino_str", "IR Transmitter Pin", "4", "", "", "", "def", "14", "14"},

            {"seq|name_str", "Sequence Name", "7", "", "", "", "Sequence Test1,Sequence Test2", "def", "def", "strip1,strip2"},
            {"seq|cmd_str", "Sequence Command", "6", "", "", "", "p>1@t|1@p>0,p>1@t|2@p>0", "def", "def", "c>0|1@c>1|0@c>2|50,c>0|2@c>1|6@c>3|100"},
            {"seq|c_str", "Firmware Command", "7", "", "", "LED Strip Mode,LED Strip Brightness,LED Strip Color,LED Strip Speed,Restart,Set TV Channel"},

            {"pn|name_str", "Pin Name", "7", "", "", "", "LED off,LED on,LED toggle", "def", "RELAY off,RELAY on"},
            {"pin|cmd_str", "Pin Command", "4", "", "", "", "5|0,5|1,5|10", "def", "5|0,5|1"},

            {"alexa|en", "Alexa Enable", "7", "0", "1", "0", "0"},
            {"alexa|name_str", "Alexa Device Name", "7", "", "", "", "test 1,test 2", "tv", "tv"},
            {"alexa|text_str", "Alexa Event", "6", "", "", "", "turn on d0,turn off d0", "turn on,turn off,set to 0:9", "turn on,turn off,set to 0:9"},
            {"alexa|data_str", "Alexa Action", "6", "", "", "", "p>1,p>0", "ir>10,ir>10,ir>0", "ir>10,ir>10,ir>0"},


            {"adafruit|en", "MQTT/Google Assistant Enable", "7", "0", "2", "0"},
            {"seq|mqtt_str", "MQTT Command", "7", "", "", "", "MQTT Test1,MQTT Test2"},
            {"adafruit|text_str", "MQTT/Google Assistant Event", "6", "", "", "", "LED 1,LED 0"},
            {"adafruit|data_str", "MQTT/Google Assistant Action", "6", "", "", "", "p>1,p>0"},

            {"adafruit|login_str", "Adafruit Login", "6", "", "", ""},
            {"adafruit|key_str", "Adafruit Key", "6", "", "", ""},
            {"adafruit|feed_str", "Adafruit Feed", "6", "", "", ""},

            {"telegram|en_str", "Telegram Enable", "7", "", "", ""},
            {"seq|tg_str", "Telegram Command", "7", "", "", "", "Telegram Test1,Telegram Test2"},
            {"telegram|text_str", "Telegram Event", "6", "", "", "", "turn on LED,turn off LED"},
            {"telegram|data_str", "Telegram Action", "6", "", "", "", "p>1,p>0"},
            {"telegram|token_str", "Telegram Token", "6", "", "", ""},
            {"telegram|chat_id_str", "Telegram Chat ID(s)", "6", "", "", ""},


            {"seq|udp_str", "UDP Command", "7", "", "", "", "def", "UDP Test1,UDP Test2,UDP Test3", "/mute_on,/mute_off"},
            {"udp|text_str", "UDP Event", "6", "", "", ""},
            {"udp|data_str", "UDP Action", "6", "", "", ""},

            {"time|text_str", "Time Event", "6", "", "", ""},
            {"time|data_str", "Time Action", "6", "", "", ""},

            {"time|ntp_str", "Time Server", "6", "", "", "pool.ntp.org"},
            {"time|zone", "Time Zone", "6", "-12", "12", ""},
            {"time|dst", "Daylight Saving Time", "6", "-2", "1", ""},
            {"time|update", "Time Update", "6", "0", "1000", "6"},

            {"ind|text_str", "LED Name", "6", "", "", "", "def",
                    "Start,WiFi,SoftAP,Ver,UdpTX,UdpRX,IrOK,IrERR,Learn,LearnOK,LearnERR",
                    "Start,WiFi,SoftAP,Ver,UdpTX,UdpRX,IrOK,IrERR,Learn,LearnOK,LearnERR",
                    "Start,WiFi,SoftAP,Ver,UdpTX,UdpRX"},
            {"ind|cmd_str", "LED Command", "6", "", "", "", "def",
                    "FF0000|3|0|1*FF00|3|0|1*FF|3|0|1,FF00|1,FF0000|1|0,FF|1|0,FF0000|1|0,FFFF00|1|0,FF00|1|0,FF0000|1|0,FF00|1|0,FF00|1|5,FF0000|1|5",
                    "FF0000|3|0|1*FF00|3|0|1*FF|3|0|1,FF00|1,FF0000|1|0,FF|1|0,FF0000|1|0,FFFF00|1|0,FF00|1|0,FF0000|1|0,FF00|1|0,FF00|1|5,FF0000|1|5",
                    "FF0000|3|0|1*FF00|3|0|1*FF|3|0|1,FF00|1,FF|1|0,FF0000|1|0,FFFF00|1|0"},
            {"ind|mode", "Service LED Mode", "6", "0", "4", "0", "def", "4", "4", "4"},
            {"ind|led_pino_str", "LED Pin", "4", "", "", "", "def", "18", "18", "18"},

            {"2812|en", "WS2812 LED Strip Mode", "6", "0", "1", "0", "def", "def", "def", "1"},
            {"2812|size", "WS2812 LED Strip Length", "6", "0", "2000", "0", "def", "1", "1", "70"},
            {"2812|br", "LED Strip Brightness", "6", "0", "255", "3"},
            {"ind|blink", "LED Blink", "6", "1", "10000", "10"},

            {"button|text_str", "Button Event", "6", "", "", "", "def", "def", "104,102"},
            {"button|data_str", "Button Action", "6", "", "", "", "def", "def", "u>0,u>1"},
            {"button|pini_str", "Button Pin", "4", "", "", "", "def", "def", "36|3"},

            {"gest|en", "Gesture Enable", "7", "0", "2", "0", "def", "def", "2"},
            {"gest|text_str", "Gesture Event", "6", "", "", "", "def", "def", "1,2,3,4,34"},
            {"gest|data_str", "Gesture Action", "6", "", "", "", "def", "def", "p>0,p>1,u>0,u>1,u>2"},
            {"gest|pat1_str", "Gesture Pattern VL53Lxx", "4", "", "", ""},
            {"gest|pat2_str", "Gesture Pattern PAJ7620 ", "4", "", "", ""},

            {"i2c|scl_pino_str", "I2C SCL pin", "4", "", "", "", "def", "def", "15"},
            {"i2c|sda_pino_str", "I2C SDA pin", "4", "", "", "", "def", "def", "4"},

            {"voice|en", "Voice Enable", "4", "0", "10", "0"},
            {"voice0|text_str", "Voice Event", "4", "", "", ""},
            {"voice0|data_str", "Voice Action", "4", "", "", ""},
            {"voice1|text_str", "Voice Event 1", "4", "", "", ""},
            {"voice1|data_str", "Voice Action 1", "4", "", "", ""},
            {"voice2|text_str", "Voice Event 2", "4", "", "", ""},
            {"voice2|data_str", "Voice Action 2", "4", "", "", ""},
            {"voice3|text_str", "Voice Event 3", "4", "", "", ""},
            {"voice3|data_str", "Voice Action 3", "4", "", "", ""},
            {"voice4|text_str", "Voice Event 4", "4", "", "", ""},
            {"voice4|data_str", "Voice Action 4", "4", "", "", ""},
            {"voice|tout", "Voice Timeout", "4", "1", "100", ""},

            {"buzz|pino", "Buzzer Pin", "4", "-1", "39", ""},
            {"uart|rx_pini", "UART RX Pin", "4", "-1", "39", ""},
            {"uart|tx_pino", "UART TX Pin", "4", "-1", "39", ""},

            {"wifi|pat_str", "WiFi Pattern", "4", "", "", ""},

            {"mode|debug", "Debug Mode", "4", "0", "1", "0"},

    };

}

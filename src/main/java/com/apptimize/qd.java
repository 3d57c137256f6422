package com.apptimize;

class qd extends mo {

    final c5 val$apiClient;

    final String val$guid;

    final f this$0;

    private static final String d;

    qd(f outer, c5 apiClient, String guid) {
        this.this$0 = outer;
        this.val$apiClient = apiClient;
        this.val$guid = guid;
    }

    @Override
    public void run() {
        e8.a(f.b, new q7(this), d);
    }

    // XOR-decodes the string constant
    static {
        char[] source = "".toCharArray();
        int length = source.length;
        int index = 0;
        int end = length;
        char[] chars = source;
        int state;
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = chars;
                int position = index;
                while (true) {
                    char c = target[position];
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 40;
                            break;
                        case 1:
                            key = 28;
                            break;
                        case 2:
                            key = 81;
                            break;
                        case 3:
                            key = 118;
                            break;
                        default:
                            key = 31;
                            break;
                    }
                    target[position] = (char) (c ^ key);
                    index++;
                    if ((end = end) != 0) {
                        break;
                    }
                    target = chars;
                    position = end;
                }
                state = 1;
                continue;
            }
            if ((end = end) <= index) {
                String decoded = new String(chars).intern();
                int last = end;
                d = decoded;
                break;
            }
            state = 0;
        }
    }
}

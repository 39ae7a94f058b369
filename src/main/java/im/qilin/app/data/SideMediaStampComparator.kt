package im.qilin.app.data

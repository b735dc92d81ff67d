// Stand-in for Amazon Kinesis: kinesalite (in memory) served over HTTP/2 cleartext, as the AWS SDK
// built by KinesisClientUtil speaks HTTP/2. Adds the calls kinesalite lacks: DescribeLimits (counted
// from its streams) and ListStreamConsumers (none can be registered), and answers GetShardIterator
// AT_TIMESTAMP with no record at or after the timestamp as LATEST (kinesalite never answers it), and
// refuses records past a shard's write limit as Kinesis does.
// Usage: node front.js [port]   (port 0 picks a free one; SHARD_LIMIT sets the shard limit, default 10;
// WRITE_LIMIT the records a shard takes per second, default 1000)
var http2 = require('http2'), Readable = require('stream').Readable,
    kinesalite = require('kinesalite'), db = require('kinesalite/db')

var store, create = db.create
db.create = function(options) { return (store = create(options)) }
var handler = kinesalite({shardLimit: +(process.env.SHARD_LIMIT || 10)}).listeners('request')[0]

function send(res, data, status) {
  res.writeHead(status || 200, {'content-type': 'application/x-amz-json-1.1'})
  res.end(JSON.stringify(data))
}

// Hands the request on to kinesalite with the given body.
function forward(req, res, body) {
  var copy = Readable.from([body])
  copy.headers = req.headers, copy.method = req.method, copy.url = req.url
  handler(copy, res)
}

var writeLimit = +(process.env.WRITE_LIMIT || 1000), writes = {}

// Counts a record against its shard's records of this second; false when the shard is full.
function admit(stream, record, second) {
  var hash = db.partitionKeyToHashKey(record.PartitionKey), shard = stream.Shards.filter(function(shard) {
    return !shard.SequenceNumberRange.EndingSequenceNumber && hash.comparedTo(shard.HashKeyRange.StartingHashKey) >= 0 &&
      hash.comparedTo(shard.HashKeyRange.EndingHashKey) <= 0
  })[0], key = stream.StreamName + '/' + shard.ShardId, used = writes[key] && writes[key].second == second ? writes[key].count : 0
  if (used >= writeLimit) return false
  writes[key] = {second: second, count: used + 1}
  return true
}

var extra = {
  DescribeLimits: function(data, req, res) {
    db.lazy(store.metaDb.createValueStream(), function(err) { send(res, {__type: 'InternalFailure'}, 500) })
      .join(function(streams) {
        var open = streams.reduce(function(sum, stream) {
          return sum + stream.Shards.filter(function(shard) { return !shard.SequenceNumberRange.EndingSequenceNumber }).length
        }, 0)
        send(res, {ShardLimit: store.shardLimit, OpenShardCount: open, OnDemandStreamCount: 0, OnDemandStreamCountLimit: 0})
      })
  },
  ListStreamConsumers: function(data, req, res) {
    store.getStream(String(data.StreamARN).split('/').pop(), function(err) {
      if (err) return send(res, err.body || {__type: 'InternalFailure'}, err.statusCode || 500)
      send(res, {Consumers: []})
    })
  },
  // A shard takes at most WRITE_LIMIT records a second (1000 as in AWS); PutRecords refuses the others
  // one by one and passes the rest on to kinesalite.
  PutRecords: function(data, req, res, body) {
    store.getStream(data.StreamName, function(err, stream) {
      if (err || stream.StreamStatus != 'ACTIVE' || !Array.isArray(data.Records) || data.Records.some(function(record) {
        return typeof record.PartitionKey != 'string' || record.ExplicitHashKey != null
      })) return forward(req, res, body)
      var second = Math.floor(Date.now() / 1000), refused = data.Records.map(function(record) { return !admit(stream, record, second) })
      var count = refused.filter(Boolean).length, kept = data.Records.filter(function(record, i) { return !refused[i] })
      if (!count) return forward(req, res, body)
      function merge(records) {
        send(res, {FailedRecordCount: count, Records: refused.map(function(no) {
          return no ? {ErrorCode: 'ProvisionedThroughputExceededException', ErrorMessage: 'Rate exceeded for shard in stream ' + data.StreamName + '.'} : records.shift()
        })})
      }
      if (!kept.length) return merge([])
      var answer = {setHeader: function() {}, end: function(text) {
        if (this.statusCode != 200) return res.writeHead(this.statusCode, {'content-type': this.contentType}).end(text)
        merge(JSON.parse(text).Records)
      }}
      data.Records = kept
      forward(req, answer, Buffer.from(JSON.stringify(data)))
    })
  },
  GetShardIterator: function(data, req, res, body) {
    if (data.ShardIteratorType != 'AT_TIMESTAMP' || !(data.Timestamp * 1000 <= Date.now())) return forward(req, res, body)
    var shardIx
    try { shardIx = db.resolveShardId(data.ShardId).shardIx } catch (e) { return forward(req, res, body) }
    var records = store.getStreamDb(data.StreamName).createReadStream({gt: db.shardIxToHex(shardIx), lt: db.shardIxToHex(shardIx + 1)})
    db.lazy(records, function() { forward(req, res, body) })
      .filter(function(item) { return item.value.ApproximateArrivalTimestamp >= data.Timestamp })
      .join(function(after) {
        if (after.length) return forward(req, res, body)
        delete data.Timestamp
        data.ShardIteratorType = 'LATEST'
        forward(req, res, Buffer.from(JSON.stringify(data)))
      })
  },
}

var server = http2.createServer(function(req, res) {
  var chunks = []
  req.on('data', function(chunk) { chunks.push(chunk) })
  req.on('end', function() {
    var body = Buffer.concat(chunks), action = extra[String(req.headers['x-amz-target']).split('.')[1]], data
    try { data = JSON.parse(body.toString()) } catch (e) { }
    if (!action || !data || !req.headers.authorization) return forward(req, res, body)
    action(data, req, res, body)
  })
})

server.listen(+(process.argv[2] || 4567), '127.0.0.1', function() {
  console.log('Kinesis stand-in listening on http://127.0.0.1:' + server.address().port)
})
